/*
 * Creates a Dialog with the given theme and a layout inflated as its content, sized to wrap that
 * content; the dialog is returned unshown.
 */
package com.pellarel.rain.util;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class ShowDialog {

	public static Dialog getDialog(Context context, int theme, int layout) {
		Dialog progressDialog = new Dialog(context, theme);
		// Inflating with a null parent drops the layout root's own size attributes, which is why
		// explicit WRAP_CONTENT params are passed to setContentView.
		View view = LayoutInflater.from(context).inflate(layout, null);
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		progressDialog.setContentView(view, params);
		return progressDialog;
	}
}

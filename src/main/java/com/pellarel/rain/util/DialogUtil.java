/*
 * Builds and shows simple Android dialogs. The two show methods each create an AlertDialog with a
 * title, a message and one positive button, then show it at once. showPrograssDialog only
 * configures a ProgressDialog and hands it back, so the caller decides when to show and dismiss
 * it.
 */
package com.pellarel.rain.util;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

public class DialogUtil {

	/**
	 * Clicking an AlertDialog button closes the dialog by default, so the empty listener is enough
	 * to make the button dismiss it.
	 */
	public static void showDialogWithPositivBnt(String tip, String message, String postiveName, Context context) {
		AlertDialog alertDialog = new AlertDialog.Builder(context).setTitle(tip).setMessage(message)
			.setPositiveButton(postiveName, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {

				}
			}).create();
		alertDialog.show();
	}

	/**
	 * Like the method above, this attaches only a positive button and shows the dialog
	 * immediately.
	 */
	public static void showDialogWithPositivAndNavgBnt(String tip, String message, String postiveName, Context context) {
		AlertDialog alertDialog = new AlertDialog.Builder(context).setTitle(tip).setMessage(message)
			.setPositiveButton(postiveName, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {

				}
			}).create();
		alertDialog.show();
	}

	/**
	 * The dialog is returned without being shown; the caller must call show() and later dismiss()
	 * on it.
	 */
	public static ProgressDialog showPrograssDialog(String title, String message, Context context) {
		ProgressDialog progressDialog = new ProgressDialog(context);
		progressDialog.setTitle(title);
		progressDialog.setMessage(message);
		return progressDialog;
	}
}

/*
 * Shows Android toasts, and offers a debug variant that is switched by a compile-time flag.
 */
package com.pellarel.rain.util;

import android.content.Context;
import android.widget.Toast;

public class ToastUtils {
	/**
	 * While this is true, testToast always shows a long toast; setting it to false silences every
	 * testToast call.
	 */
	private static final boolean TEST_TOAST = true;

	/**
	 * mode must be Toast.LENGTH_SHORT or Toast.LENGTH_LONG; it is an Integer, so passing null
	 * throws on unboxing.
	 */
	public static void showToast(Context context, String msg, Integer mode) {
		Toast toast = Toast.makeText(context, msg, mode);
		toast.show();
	}

	public static void testToast(Context context, String msg) {
		if (TEST_TOAST)
			showToast(context, msg, Toast.LENGTH_LONG);
	}
}

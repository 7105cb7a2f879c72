package com.pellarel.rain.util;

import android.util.Log;

public class DebugUtil {

	/** Debug log line. */
	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}
}

package com.pellarel.rain.util;

/**
 * Drops a second tap on the same button that comes too soon after the first.
 */
public class ButtonUtil {
	private static final long INTERVAL = 500;
	private static long lastClickTime;
	private static int lastViewId = -1;

	/**
	 * True when viewId was the last id passed here, less than INTERVAL ms ago: the caller ignores
	 * that tap. Otherwise this tap is remembered and false is returned.
	 */
	public static synchronized boolean isFastDoubleClick(int viewId) {
		long time = System.currentTimeMillis();
		if (viewId == lastViewId && time - lastClickTime < INTERVAL) {
			return true;
		}
		lastClickTime = time;
		lastViewId = viewId;
		return false;
	}
}

/*
 * Stand-in for the JPush SDK's cn.jpush.android.api.JPushInterface (push service). There is no
 * push server here: init and debug mode are kept, and setting the alias and tags succeeds, its
 * callback answering code 0 on the main thread as the SDK does.
 */
package cn.jpush.android.api;

import java.util.Set;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class JPushInterface {
	private static boolean debugMode;
	private static boolean initialized;

	public static void setDebugMode(boolean debug) {
		debugMode = debug;
	}

	public static void init(Context context) {
		initialized = true;
	}

	public static void setAliasAndTags(Context context, final String alias, final Set<String> tags,
			final TagAliasCallback callback) {
		if (callback == null) {
			return;
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callback.gotResult(0, alias, tags);
			}
		});
	}
}

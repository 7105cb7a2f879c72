/*
 * Stand-in for ShareSDK's cn.sharesdk.framework.ShareSDK (sharing): nothing to set up, since
 * OnekeyShare hands the content to Android's own share chooser.
 */
package cn.sharesdk.framework;

import android.content.Context;

public class ShareSDK {
	public static void initSDK(Context context) {
	}
}

/*
 * Stand-in for the Baidu location SDK's com.baidu.location.LocationClient (location): the app
 * only constructs it with a Context and hands it out.
 */
package com.baidu.location;

import android.content.Context;

public class LocationClient {
	private final Context context;

	public LocationClient(Context context) {
		this.context = context;
	}
}

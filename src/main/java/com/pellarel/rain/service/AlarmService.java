/*
 * Service stub whose onBind returns null, so clients cannot bind to it.
 */
package com.pellarel.rain.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class AlarmService extends Service {
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

}

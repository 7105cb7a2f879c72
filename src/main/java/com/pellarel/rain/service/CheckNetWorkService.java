/*
 * Watches connectivity changes while the service is alive, registering a receiver in onCreate and
 * unregistering it in onDestroy. On each change it sorts the active network into mobile (0), Wi-Fi
 * (1) or unavailable (2), then logs and toasts the result. It keeps that code in netType, which
 * bound clients read through getNetWorkType after getting the service from LocalBindler. An
 * available network of any other type leaves netType unchanged but is shown with the
 * unknown-network label.
 */
package com.pellarel.rain.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.IBinder;
import android.widget.Toast;

import com.pellarel.rain.util.DebugUtil;
import com.pellarel.rain.util.ToastUtils;
import com.pellarel.smallraindrops.again.R;

/**
 * 该服务用于APP后台监听网络变化，监听各种状态的切换
 *
 */
public class CheckNetWorkService extends Service {
	
	private static final String TAG = "--CheckNetWorkService--";
	
	/**
	 * 0:移动网络
	 * 1:WIFI
	 * 2:不可用
	 */
	private int netType = 0;
	private ConnectivityManager connectManager;
	private NetworkInfo info;
	
	/**
	 * One binder instance is returned to every client. Each client therefore reaches the same
	 * service object.
	 */
	private final IBinder mBindler = new LocalBindler();
	
	/**
	 * 获取当前网络状态
	 */
	public int getNetWorkType() {
		// Reads 0 (mobile) until the first connectivity broadcast has been handled.
		return netType;
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return mBindler;
	}

	
	@Override
	public void onCreate() {
		super.onCreate();
		IntentFilter mFilter = new IntentFilter();
		mFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(mReceiver, mFilter);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mReceiver);
	}

	/**
	 * Assigned as a field initializer, so it already exists when onCreate registers it.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
				DebugUtil.d(TAG, "网络状态已改变");
				connectManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
				// Returns null when no network is active; the else branch below treats that the
				// same as an unavailable network.
				info = connectManager.getActiveNetworkInfo();
				
				if (info != null && info.isAvailable()) {
					String name = info.getTypeName();
					// Default label for types other than mobile and Wi-Fi. netType keeps whatever
					// value it had before.
					name=getStringResouce(R.string.unkonwnet);
					if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
						name = "移动网络";
						netType = 0;
					}else if (info.getType() == ConnectivityManager.TYPE_WIFI) {
						name = "wifi";
						netType = 1;
					}
					
					
					DebugUtil.d(TAG, "当前网络名称:" + name);
					ToastUtils.showToast(context, getStringResouce(R.string.currnet)+name, Toast.LENGTH_SHORT);
				}else {
					netType = 2;
					DebugUtil.d(TAG, "可用网络");
					ToastUtils.showToast(context, getStringResouce(R.string.netunvilable), Toast.LENGTH_SHORT);
				}
			}
		}
	};
	
	public class LocalBindler extends Binder {
		public CheckNetWorkService getService() {
			return CheckNetWorkService.this;
		}
	}
	
	
	private String getStringResouce(int name)
    {
    
        return getResources().getString(name);
    
    }
	
}

/*
 * Base screen for the app's activities: on creation it hides the title bar, registers itself with
 * the application object, prepares a modal progress dialog and binds to the network-check service,
 * then unbinds in onDestroy. Subclasses call showProDialog before a request and dismissDialog when
 * the reply arrives; both calls check the dialog's current state, so calling either one twice does
 * nothing. netWorkHandler shows a short network-error toast and can be replaced through its
 * setter.
 */
package com.pellarel.rain.ui;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.Window;
import android.widget.Toast;

import com.pellarel.rain.base.HfApplication;
import com.pellarel.rain.service.CheckNetWorkService;
import com.pellarel.rain.util.ShowDialog;
import com.pellarel.rain.util.ToastUtils;
import com.pellarel.smallraindrops.again.R;

import roboguice.activity.RoboActivity;

public class BaseActivity extends RoboActivity {
	public static final int NET_WORK_ERROR = 1;
	private Dialog pdialog;
	protected Context context;
	private CheckNetWorkService checkNetWorkService;
	/**
	 * Created when the activity object is built, so the no-argument Handler attaches to the main
	 * thread's looper and its toast runs on the UI thread.
	 */
	public Handler netWorkHandler = new Handler() {

		@Override
		public void dispatchMessage(Message msg) {
			// Only NET_WORK_ERROR gets a reaction; any other message code is dropped.
			switch (msg.what) {
			case NET_WORK_ERROR:
				ToastUtils.showToast(getApplicationContext(), getStringResouce(R.string.netError), Toast.LENGTH_SHORT);
				break;
			default:
				break;
			}
		}

	};

	public Handler getNetWorkHandler() {
		return netWorkHandler;
	}

	public void setNetWorkHandler(Handler netWorkHandler) {
		this.netWorkHandler = netWorkHandler;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This must run before setContentView, which is why subclasses call setContentView only
		// after super.onCreate.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		HfApplication.getInstance().addAllActivity(this);
		pdialog = ShowDialog.getDialog(this, R.style.dialog, R.layout.dialog_layout);
		// Stops a tap outside from closing the dialog, so only dismissDialog ends it while a
		// request is pending.
		pdialog.setCanceledOnTouchOutside(false);
		Intent intent = new Intent(this, CheckNetWorkService.class);
		// BIND_AUTO_CREATE starts the service if it is not running; the same mConnection is passed
		// to unbindService in onDestroy.
		bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
	}

	public void showProDialog() {
		if (pdialog != null && !pdialog.isShowing())
			pdialog.show();
	}

	public void dismissDialog() {
		if (pdialog != null && pdialog.isShowing())
			pdialog.dismiss();
	}

	boolean mBound = false;
	private ServiceConnection mConnection = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mBound = false;
		}

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			CheckNetWorkService.LocalBindler binder = (CheckNetWorkService.LocalBindler) service;
			// Works only because the service is in this process and its binder is a LocalBindler.
			checkNetWorkService = binder.getService();
			mBound = true;
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unbindService(mConnection);
	}
	private String getStringResouce(int id){
		return getResources().getString(id);
	}
}

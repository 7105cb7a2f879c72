/*
 * Renames the device stored under the "select" business-data key. The field starts with the
 * current name. A submit is validated locally, then posted to the updatedevice endpoint with the
 * session id, device id and URL-encoded new name. The HTTP callback turns the JSON "code" into a
 * message code. MyHandler, which runs on the UI thread, closes the progress dialog and toasts the
 * result. On success it updates the stored device and sets the "refresh" flag.
 */
package com.pellarel.rain.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.pellarel.rain.config.Consts;
import com.pellarel.rain.base.HfApplication;
import com.pellarel.rain.bean.DeviceInfo;
import com.pellarel.rain.factory.HttpInterfaceFactory;
import com.pellarel.rain.util.ToastUtils;
import com.pellarel.smallraindrops.again.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import roboguice.inject.InjectView;

public class ChangeDeviceNameActivity extends BaseActivity implements View.OnClickListener {
	@InjectView(R.id.changeBack)
	private ImageView changeBack;
	@InjectView(R.id.dNameSubmit)
	private TextView changeSubmit;
	@InjectView(R.id.changeDNameEdt)
	private EditText changeDNameEdt;
	private DeviceInfo device;
	private MyHandler handler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.change_devicename_layout);
		initToListener();
		// A DeviceInfo must already be stored under "select"; getDeviceName is called on it
		// without a null check.
		device = (DeviceInfo) HfApplication.getInstance().getBusinessDate("select");
		changeDNameEdt.setText(device.getDeviceName());
		// Puts the cursor after the existing text so the user can edit from the end.
		changeDNameEdt.setSelection(changeDNameEdt.getText().length());
	}

	private void initToListener() {
		changeBack.setOnClickListener(this);
		changeSubmit.setOnClickListener(this);
		// Looper.myLooper here is the UI thread's looper, so replies from the HTTP callback are
		// handled on the UI thread whatever thread they arrive on.
		handler = new MyHandler(Looper.myLooper());
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.changeBack:
			finish();
			break;
		case R.id.dNameSubmit:
			submitChange();
			break;
		default:
			break;
		}
	}

	private void submitChange() {
		// The unchanged check comes before the empty check, and both compare the trimmed text. For
		// example, " Garden " against a stored "Garden" gets the no-change toast, and no request
		// is sent.
		String change = changeDNameEdt.getText().toString().trim();
		if (change.equals(device.getDeviceName())) {
			ToastUtils.showToast(this, getStringResouce(R.string.device_change_nochange), Toast.LENGTH_SHORT);
		} else if (change.equals("")) {
			ToastUtils.showToast(this, getStringResouce(R.string.device_change_nottoNull), Toast.LENGTH_SHORT);
		} else {
			// The dialog is shown here and closed by every MyHandler branch, so each reply or
			// failure of this request ends it.
			showProDialog();
			submitToServer(change);
		}
	}

	@SuppressWarnings("static-access")
	private void submitToServer(String newDeviceName) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("session_id", (String) HfApplication.getInstance().getBusinessDate("sessionId"));
		params.put("device_id", device.getDeviceId());
		try {
			// UTF-8 is a charset every Java platform supports, so the catch is not reached in
			// practice; if it were, device_name would be left out of the request.
			params.put("device_name", URLEncoder.encode(newDeviceName, "utf-8"));
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		// The third argument is the stored "loginPwd" business value; its use is inside
		// HttpInterfaceFactory.
		HttpInterfaceFactory.getPost("service/service/updatedevice?", params, (String) HfApplication.getInstance().getBusinessDate("loginPwd"), new HttpInterfaceFactory.postCallBack() {

			@Override
			public void responseSuccess(String response) {
				try {
					JSONObject object = new JSONObject(response);
					int code = object.getInt("code");
					// Code 0 means success and 1023 means device not found; every other code, and
					// any JSON parse failure below, is treated as a system error.
					if (code == 0) {
						Message m = new Message();
						m.what = Consts.RESPONSESUCC;
						handler.sendMessage(m);
					} else if (code == 1023) {
						Message m = new Message();
						m.what = Consts.DEVICENOTEXIST;
						handler.sendMessage(m);
					} else {
						Message m = new Message();
						m.what = Consts.SYSTEMERROR;
						handler.sendMessage(m);
					}

				} catch (Exception e) {
					e.printStackTrace();
					Message m = new Message();
					m.what = Consts.SYSTEMERROR;
					handler.sendMessage(m);
				}

			}

			@Override
			public void responseError(int errorCode) {
				// Every transport failure becomes the timeout message; errorCode is not inspected.
				Message m = new Message();
				m.what = Consts.CONNECT_TIME_OUT;
				handler.sendMessage(m);
			}
		});
	}

	class MyHandler extends Handler {
		private MyHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// 2110: timeout, 2111: success, 2113: device not found, 2114: server error
			switch (msg.what) {
			case Consts.CONNECT_TIME_OUT:
				dismissDialog();
				ToastUtils.showToast(ChangeDeviceNameActivity.this, getStringResouce(R.string.step_set_bind_timeout), Toast.LENGTH_SHORT);
				break;
			case Consts.RESPONSESUCC:
				dismissDialog();
				ToastUtils.showToast(ChangeDeviceNameActivity.this, getStringResouce(R.string.changedevice_success), Toast.LENGTH_SHORT);
				// The new name is read again from the edit field, not taken from the value that
				// was sent, and is saved back under "select".
				device.setDeviceName(changeDNameEdt.getText().toString().trim());
				HfApplication.getInstance().saveBusinessDate("select", device);
				// Marks the stored data as changed, so any screen that reads "refresh" knows to
				// reload.
				HfApplication.getInstance().saveBusinessDate("refresh", true);
				finish();
				break;
			case Consts.DEVICENOTEXIST:
				dismissDialog();
				ToastUtils.showToast(ChangeDeviceNameActivity.this, getStringResouce(R.string.changedevice_notexist), Toast.LENGTH_SHORT);
				break;
			case Consts.SYSTEMERROR:
				dismissDialog();
				ToastUtils.showToast(ChangeDeviceNameActivity.this, getStringResouce(R.string.loading_system_error), Toast.LENGTH_SHORT);
				break;
			default:
				break;
			}
		}
	}

	private String getStringResouce(int id) {
		return getResources().getString(id);
	}
}

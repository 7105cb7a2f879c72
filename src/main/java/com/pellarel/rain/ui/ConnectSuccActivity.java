package com.pellarel.rain.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.pellarel.rain.base.HfApplication;
import com.pellarel.rain.bean.DeviceInfo;
import com.pellarel.rain.config.Consts;
import com.pellarel.rain.factory.HttpInterfaceFactory;
import com.pellarel.rain.util.ToastUtils;
import com.pellarel.smallraindrops.again.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import roboguice.inject.InjectView;

/**
 * The camera found on the network ("searchDevice") has joined the Wi-Fi. It is bound to the
 * account, or with extra changeWifi (a camera already bound moved to another Wi-Fi) only the change
 * is confirmed. Once done, the add-camera screens are closed and the camera list is asked to
 * refresh; connOver closes this screen too.
 */
public class ConnectSuccActivity extends BaseActivity {
	@InjectView(R.id.deviceN)private TextView deviceN;
	@InjectView(R.id.connOver)private Button connOver;
	private DeviceInfo device;
	private Handler handler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.connect_succ_layout);
		handler = new MyHandler(Looper.myLooper());
		device = (DeviceInfo) HfApplication.getInstance().getBusinessDate("searchDevice");
		deviceN.setText(device.getDeviceId());
		connOver.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				HfApplication.getInstance().exist();
				finish();
			}
		});
		if (getIntent().getBooleanExtra("changeWifi", false)) {
			ToastUtils.showToast(this, getStringResouce(R.string.change_wifi_success), Toast.LENGTH_SHORT);
			addOver();
		} else {
			bindDevice();
		}
	}

	/**
	 * Code 0 binds (2111), 1010 means another account has it (2113), other codes and parse
	 * failures give 2114, a transport error 2110.
	 */
	private void bindDevice() {
		showProDialog();
		Map<String, String> params = new HashMap<String, String>();
		params.put("session_id", (String) HfApplication.getInstance().getBusinessDate("sessionId"));
		params.put("device_id", device.getDeviceId());
		params.put("device_ssid", device.getDeviceSSID());
		HttpInterfaceFactory.getPost(Consts.ADDDEVICEURL, params,
				(String) HfApplication.getInstance().getBusinessDate("loginPwd"),
				new HttpInterfaceFactory.postCallBack() {

					@Override
					public void responseSuccess(String response) {
						Message m = new Message();
						try {
							int code = new JSONObject(response).getInt("code");
							if (code == 0) {
								m.what = Consts.RESPONSESUCC;
							} else if (code == 1010) {
								m.what = 2113;
							} else {
								m.what = Consts.SYSTEMERROR;
							}
						} catch (Exception e) {
							e.printStackTrace();
							m.what = Consts.SYSTEMERROR;
						}
						handler.sendMessage(m);
					}

					@Override
					public void responseError(int errorCode) {
						Message m = new Message();
						m.what = Consts.CONNECT_TIME_OUT;
						handler.sendMessage(m);
					}
				});
	}

	/** Closes the add-camera screens behind this one and has the camera list reload. */
	private void addOver() {
		HfApplication.getInstance().saveBusinessDate("refresh", true);
		HfApplication.getInstance().exist();
	}

	class MyHandler extends Handler {
		private MyHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			dismissDialog();
			switch (msg.what) {
			case Consts.RESPONSESUCC:
				addOver();
				break;
			case 2113:
				ToastUtils.showToast(ConnectSuccActivity.this, getStringResouce(R.string.step_set_hasbind), Toast.LENGTH_SHORT);
				break;
			case Consts.SYSTEMERROR:
				ToastUtils.showToast(ConnectSuccActivity.this, getStringResouce(R.string.bind_device_error), Toast.LENGTH_SHORT);
				break;
			case Consts.CONNECT_TIME_OUT:
				ToastUtils.showToast(ConnectSuccActivity.this, getStringResouce(R.string.bind_device_outtime), Toast.LENGTH_SHORT);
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

/*
 * Shows a read-only details screen for one camera, built from the DevFromJni object held in the
 * application's shared business data under devForJni. onCreate loads that object before initData
 * fills the labels from it, and the back image just finishes the activity.
 */
package com.pellarel.rain.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pellarel.rain.base.HfApplication;
import com.pellarel.rain.bean.DevFromJni;
import com.pellarel.smallraindrops.again.R;

import roboguice.inject.InjectView;

public class DeviceDetailActivity extends BaseActivity implements
		android.view.View.OnClickListener {

	@InjectView(R.id.detailBack)
	private ImageView detailBack;// 返回
	@InjectView(R.id.imagelogo)
	private ImageView imageLogo;// 设备LOGO
	@InjectView(R.id.detaildeviceName)
	private TextView modle;// 设备型号
	@InjectView(R.id.detailIp)
	private TextView deviceIp;// ip地址
	@InjectView(R.id.detailMac)
	private TextView deviceMac;// Mac地址
	@InjectView(R.id.detailNumber)
	private TextView deviceNumber;// 序列号
	@InjectView(R.id.detailWifi)
	private TextView deviceSSID;// 所连接WiFi
	/**
	 * Read once in onCreate and not refreshed while the screen is open.
	 */
	private DevFromJni deviceInfo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.device_detail_layout);
		deviceInfo = (DevFromJni) HfApplication.getInstance().getBusinessDate(
				"devForJni");
		initToListener();
		initData();
	}

	private void initData() {
		// The serial prefix picks the model label and image: 50 gives the C1 entries, 51 the C2
		// ones, and any other serial falls through to the C6 entries; a null device or id would
		// throw here.
		if (deviceInfo.getDeviceId().startsWith("50")) {
			modle.setText("C1卡片机");
			imageLogo.setImageResource(R.drawable.bg_camera_kapian_infomation);
		} else if (deviceInfo.getDeviceId().startsWith("51")) {
			modle.setText("C2小雨滴");
			imageLogo.setImageResource(R.drawable.bg_camera_yudi_infomation);
		} else {
			modle.setText("C6摇头机");
			imageLogo.setImageResource(R.drawable.bg_camera_yaotou_infomation);
		}
		deviceIp.setText(deviceInfo.getIp());
		deviceMac.setText(deviceInfo.getMac());
		deviceNumber.setText(deviceInfo.getDeviceId());
		deviceSSID.setText(deviceInfo.getWifiName());
	}

	private void initToListener() {
		detailBack.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.detailBack:
			finish();
			break;
		default:
			break;
		}

	}

}

/*
 * Offers two ways to connect a device: the voice flow starts at VoiceStepOneActivity and the
 * broadcast flow at SendBrodcastActivity, which always receives wifisetting = true. The activity
 * registers itself in the application's activity list and its Wi-Fi setting list, and passes on
 * changeWifi = true when it arrived with that extra.
 */
package com.pellarel.rain.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.pellarel.rain.base.HfApplication;
import com.pellarel.smallraindrops.again.R;

import roboguice.inject.InjectView;

/**
 * 多种连接设备的方式
 */
public class ConnectActivity extends BaseActivity implements View.OnClickListener {

	@InjectView(R.id.connReturn)
	private ImageView connReturn;

	@InjectView(R.id.vlanLin)
	private LinearLayout vlanLin;

	@InjectView(R.id.voiceLin)
	private LinearLayout voiceLin;
	
	/**
	 * Read from the starting intent in onCreate; it defaults to false when the extra is missing.
	 */
	private boolean changeWifi=false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.connect_activity_layout);
		HfApplication.getInstance().addActivity(this);
		// Also registered in the application's separate list of Wi-Fi setting activities, besides
		// the general list above.
		HfApplication.getInstance().addSettingWifiActivity(this);
		initToListener();
		changeWifi=getIntent().getBooleanExtra("changeWifi", false);
		System.out.println("changeWifi........."+changeWifi);
	}

	/**
	 * 添加监听器
	 */
	private void initToListener() {
		connReturn.setOnClickListener(this);
		voiceLin.setOnClickListener(this);
		vlanLin.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.connReturn:
			ConnectActivity.this.finish();
			break;
		case R.id.voiceLin:
			Intent i = new Intent(ConnectActivity.this,
					VoiceStepOneActivity.class);
			// Both flows receive changeWifi only when it is true, so the target screens can tell
			// whether the user is changing the Wi-Fi of an existing setup.
			if (changeWifi) {
				i.putExtra("changeWifi", true);
			}
			startActivity(i);
			break;
		case R.id.vlanLin:
			Intent intent = new Intent(ConnectActivity.this,
					SendBrodcastActivity.class);
			// Sent on every broadcast start, unlike changeWifi, which depends on how this screen
			// was opened.
			intent.putExtra("wifisetting", true);
			if (changeWifi) {
				intent.putExtra("changeWifi", true);
			}
			startActivity(intent);
			break;
		}
	}

}

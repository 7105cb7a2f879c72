/*
 * Shows the factory-reset hint before Wi-Fi setup. It highlights parts of the title, plays
 * "reset.mp3", picks the camera picture from the prefix of the captured serial, and forwards a
 * changeWifi request to WifiSettingActivity. A "no voice" row opens BrowserActivity with a help
 * page chosen by language.
 */
package com.pellarel.rain.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.TextAppearanceSpan;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pellarel.rain.base.HfApplication;
import com.pellarel.smallraindrops.again.R;

import roboguice.inject.InjectView;

/**
 * 恢复出厂设置的提示
 */
public class ConnStepOneNextActivity extends BaseActivity implements
		View.OnClickListener {

	@InjectView(R.id.stepOneNextReturn)
	private ImageView stepTwoBack;

	@InjectView(R.id.camBack)
	private ImageView camBack;

	@InjectView(R.id.toNextStep)
	private Button toNextStep;

	@InjectView(R.id.stepNextTitle2)
	private TextView nextTitle;

	@InjectView(R.id.noVoice)
	private LinearLayout noVoice;
	
	/**
	 * Set only when the starting intent carries changeWifi = true, and passed on unchanged to the
	 * Wi-Fi step.
	 */
	private boolean ifChangeWifi = false;
	
	private String deviceId = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.conn_stepone_next_activity);
		initToListener();
		if (HfApplication.getInstance().isZh()) {
			// The second highlighted range is language-specific: characters 8 to 9 of the Chinese
			// title and 24 to 26 of the English one.
			setTitleColor(8, 9);
		} else {
			setTitleColor(24, 26);
		}
		HfApplication.getInstance().playAudio("reset.mp3");
		HfApplication.getInstance().addActivity(this);
		ifChangeWifi = getIntent().getBooleanExtra("changeWifi", false);
		// Read from the "captureSn" business data. The prefixes 50, 51 and 52 each select a
		// picture; any other prefix keeps the image from the layout.
		deviceId=(String) HfApplication.getInstance()
				.getBusinessDate("captureSn");
		if (deviceId.startsWith("50")) {
			camBack.setImageResource(R.drawable.pic_add_camera_c1);	
		} else if (deviceId.startsWith("51")) {
			camBack.setImageResource(R.drawable.pic_add_camera_c2);
		} else if (deviceId.startsWith("52")) {
			camBack.setImageResource(R.drawable.pic_add_camera_c6);
		}
	}

	/**
	 * 当前界面标题字体颜色的修改
	 */
	private void setTitleColor(int seStart, int seEnd) {
		SpannableString styledText = new SpannableString(
				getStringResource(R.string.stepone_next_title2));
		// Characters 0 to 5 are always styled, in addition to the range passed in, so the title
		// gets two highlighted parts.
		styledText.setSpan(new TextAppearanceSpan(this, R.style.textStyle), 0, 5,
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		styledText.setSpan(new TextAppearanceSpan(this, R.style.textStyle),
				seStart, seEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		nextTitle.setText(styledText, TextView.BufferType.SPANNABLE);
	}
	
	/**
	 * 添加点击事件的监听
	 */
	private void initToListener() {
		stepTwoBack.setOnClickListener(this);
		toNextStep.setOnClickListener(this);
		noVoice.setOnClickListener(this);
	}

	/**
	 * 获取string.xml中响应id的字符串
	 */
	private String getStringResource(int id) {
		return ConnStepOneNextActivity.this.getResources().getString(id);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.stepOneNextReturn:
			ConnStepOneNextActivity.this.finish();
			break;
		case R.id.noVoice:
			Intent in = new Intent(ConnStepOneNextActivity.this,
					BrowserActivity.class);
			// BrowserActivity receives urlNum 7 along with the page address.
			in.putExtra("urlNum", 7);
			// Picks the Chinese or the English copy of the same help page.
			if (HfApplication.getInstance().isZh()) {
				in.putExtra("loadUrl", "http://app.example/public/app_html/nolistenvoice.html");
			} else {
				in.putExtra("loadUrl", "http://app.example/public/app_html_en/nolistenvoice.html");
			}
			startActivity(in);
			break;
		case R.id.toNextStep:
			Intent i = new Intent(ConnStepOneNextActivity.this,
					WifiSettingActivity.class);
			// The extra is added only when true, so the receiver sees its own default otherwise.
			if (ifChangeWifi) {
				i.putExtra("changeWifi", true);
				System.out.println("1111111111111111111111");
			}
			startActivity(i);
			// Called after the next screen is started, so the Wi-Fi step begins without this
			// step's audio.
			HfApplication.getInstance().closeVideoPlay();
			break;
		}
	}
	
	@Override
	protected void onDestroy() {
		// Stops playback on every exit path, including the return button, which only calls
		// finish().
		HfApplication.getInstance().closeVideoPlay();
		super.onDestroy();
	}
}

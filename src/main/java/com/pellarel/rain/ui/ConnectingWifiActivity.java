/*
 * Runs the device search screen after Wi-Fi setup. onCreate reads the target network and serial
 * from the application's shared business data, then starts two background threads: one polls the
 * native listen mode every 50 ms for a device reply, and the other posts a tick every second.
 * Neither thread touches views; both send messages to MyHandler, which runs on the main looper.
 * MyHandler updates the countdown, moves on to ConnectSuccActivity when a serial arrives, or stops
 * the native search and shows a failure toast. iDevSearchFlag and timeNotifi are the shared flags
 * that end each loop, and the return button, back key, countdown end and onDestroy all clear them.
 */
package com.pellarel.rain.ui;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.TextAppearanceSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.pellarel.rain.base.HfApplication;
import com.pellarel.rain.bean.DeviceInfo;
import com.pellarel.rain.util.ToastUtils;
import com.pellarel.smallraindrops.again.R;
import com.welvoTra.wifiJni.NativeWifiJni;

import org.json.JSONObject;

import roboguice.inject.InjectView;

public class ConnectingWifiActivity extends BaseActivity implements
		View.OnClickListener {

	@InjectView(R.id.number)
	private TextView time;
	@InjectView(R.id.title1)
	private TextView title1;
	/**
	 * These popup views are not injected: getConnPop finds them inside the failure popup's layout,
	 * so they stay null until initToListener calls it.
	 */
	private LinearLayout connFailure;
	private TextView cancleAdd;// 取消添加
	private TextView continueAdd;// 继续添加
	@InjectView(R.id.connectReturn)
	private ImageView connReturn;
	private boolean timeNotifi = true;
	/**
	 * Seconds left on the countdown; each CHANGETIME tick takes one, and at 1 the search is
	 * abandoned, so starting from 120 that happens after 119 ticks.
	 */
	private int timeNumber = 120;
	/**
	 * Message codes for MyHandler: CHANGETIME is a countdown tick, NOTIFI carries a found
	 * DeviceInfo, and STOP ends the search with a failure toast.
	 */
	private static final int CHANGETIME = 153;
	private static final int NOTIFI = 2847;
	private static final int STOP = 2848;
	private MyHandler handler;
	private PopupWindow conFailPop;
	private int iDevSearchFlag = 1; // 1为可搜索0为停止搜索
	private boolean ifwifiSetting = false;// 是否修改无线配置
	private String ssid = "", password = "";//创建Wifi热点
	private int encrypt = -1; // 加密模式
	private String captureSn = "";   //连接的接入点序列号
	private String encry = "";
	private boolean changeWifi = false; //无线设置，创建wifi添加时跳转Ui

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.connectwifi_activity_layout);
		HfApplication.getInstance().addActivity(this);
		HfApplication.getInstance().addSettingWifiActivity(this);
		Intent i = getIntent();
		this.ifwifiSetting = i.getBooleanExtra("wifisetting", false);
		this.changeWifi = i.getBooleanExtra("changeWifi", false);
		this.ssid = (String) HfApplication.getInstance().getBusinessDate("ssid");
		this.password = (String) HfApplication.getInstance().getBusinessDate("password");
		this.encrypt = (Integer) HfApplication.getInstance().getBusinessDate("encrypt");
		this.captureSn=(String)HfApplication.getInstance().getBusinessDate("captureSn");
		// Must run before either thread starts, since both threads send through the handler it
		// creates.
		initToListener();
		setTitleColor();
		// encrypt 1 maps to WPA2-PSK, 3 to WEP, and any other value to OPEN; encry is only printed
		// in the search log.
		if(encrypt==1){
			encry = "WPA2-PSK";
		}
		else if(encrypt==3){
			encry="WEP";
		}else{
			encry = "OPEN";
		}
		//开始搜索设备
		deviceDiscovery();
		
		// 每秒刷新一次倒计时
		new Thread(new Runnable() {

			@Override
			public void run() {
				// The flag is checked before the sleep, so one more tick can still be posted after
				// it is cleared.
				while (timeNotifi) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					Message m = new Message();
					m.what = CHANGETIME;
					handler.sendMessage(m);
				}
			}
		}).start();

	}

	/**搜索设备开线程循环查找设备
	 * 设置超时时间
	 */
	public void deviceDiscovery() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					long initTime = System.currentTimeMillis();
					System.out.println("初始时间::" + initTime);
					// Each pass asks the native layer for a reply, using mode 0 when the
					// wifisetting extra was set and mode 1 otherwise, then sleeps 50 ms.
					while (iDevSearchFlag == 1) {
						String searchInfo="";
						if (ifwifiSetting) {
							System.out.println("ssid::::"+ssid+"  encry::"+encry+"  sn::"+captureSn);
							searchInfo = NativeWifiJni.listenModeStart(0);
						}else{
							searchInfo = NativeWifiJni.listenModeStart(1);
						}
						System.out.println("searchInfo::" + searchInfo);
						// A null or empty reply means nothing has answered yet; otherwise the
						// reply is parsed as JSON, and its SerialNum becomes the device id, paired
						// with the SSID from setup.
						if (searchInfo != null && !searchInfo.equals("")) {
							try {
								DeviceInfo info=new DeviceInfo();
								JSONObject jsonObject=new JSONObject(searchInfo);
								info.setDeviceId(jsonObject.getString("SerialNum"));
								info.setDeviceSSID(ssid);
								Message m = new Message();
								m.what = NOTIFI;
								m.obj = info;
								handler.sendMessage(m);
								iDevSearchFlag = 0;
								break;
							} catch (Exception e) {
								e.printStackTrace();
								Message m = new Message();
								m.what = STOP;
								handler.sendMessage(m);
								iDevSearchFlag = 0;
							}
						}
						
						long nowTime = System.currentTimeMillis();
						// 120 * 1000 = 120000 ms. Search gives up at 120 s, with the 120-tick
						// countdown, so a device that answers before the countdown ends is found.
						if ((nowTime - initTime) > 120 * 1000) {
							iDevSearchFlag = 0;
							Message m = new Message();
							m.what = STOP;
							System.out.println("要超时了哦~~~~~~~~~~~~~~");
							handler.sendMessage(m);
						}
						Thread.sleep(50);
					}
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
			}
		}).start();
	}

	private void setTitleColor() {
		SpannableString styledText = new SpannableString(
				getStringResource(R.string.step_wifi_title1));
		// Styles characters 3 to 6 of the title (start inclusive, end exclusive); the string
		// resource needs at least 7 characters or setSpan throws.
		styledText.setSpan(new TextAppearanceSpan(this, R.style.textStyle), 3,
				7, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		title1.setText(styledText, TextView.BufferType.SPANNABLE);
	}

	private String getStringResource(int id) {
		return getResources().getString(id);
	}

	private void initToListener() {
		connReturn.setOnClickListener(this);
		// Created on the main looper, since onCreate runs there, so every message from the worker
		// threads is handled on the UI thread.
		handler = new MyHandler(Looper.myLooper());
		// Must come before the listener calls below, because it assigns the three popup views they
		// use.
		conFailPop = getConnPop();
		cancleAdd.setOnClickListener(this);
		continueAdd.setOnClickListener(this);
		connFailure.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.connFail:
			// Opens a help page in BrowserActivity, in Chinese or English according to the app's
			// language setting.
			Intent i = new Intent(this, BrowserActivity.class);
			i.putExtra("urlNum", 8);
			if (HfApplication.getInstance().isZh()) {
				i.putExtra("loadUrl", "http://service.camera-vendor.example/public/app_html/peizhishibai.html");
			} else {
				i.putExtra("loadUrl", "http://service.camera-vendor.example/public/app_html_en/peizhishibai.html");
			}
			startActivity(i);
			break;
		case R.id.continueAdd:
			conFailPop.dismiss();
			HfApplication.getInstance().closeWifiActivity();
			break;
		case R.id.stopAdd:
			conFailPop.dismiss();
			HfApplication.getInstance().exist();
			break;
		case R.id.connectReturn:
			// Stops the ticks and, if the search is still running, posts STOP so the handler stops
			// the native listen mode and shows the failure toast.
			timeNotifi = false;
			if (iDevSearchFlag == 1) {
				Message m = new Message();
				m.what = STOP;
				handler.sendMessage(m);
			}
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onDestroy() {
		timeNotifi = false;
		if (iDevSearchFlag == 1) {
			iDevSearchFlag = 0;
			// Stopped directly rather than through STOP, because the pending messages are dropped
			// just below and would never run.
			NativeWifiJni.listenModeStop();
		}
		// A null token removes every queued message and callback for this handler, so queued ticks
		// and results are not delivered after destruction.
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// Same stop sequence as the return button, run before the default back handling finishes
		// the screen.
		timeNotifi = false;
		if (iDevSearchFlag == 1) {
			Message m = new Message();
			m.what = STOP;
			handler.sendMessage(m);
		}
		super.onBackPressed();
	}

	class MyHandler extends Handler {

		private MyHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case CHANGETIME:
				timeNumber--;
				// Reaching 1 rather than 0 ends the wait: both loops are stopped, native listening
				// ends, and the failure popup covers the screen, centred on the window holding
				// title1.
				if (timeNumber == 1) {
					timeNotifi = false;
					iDevSearchFlag = 0;
					NativeWifiJni.listenModeStop();
					//添加设备失败时,弹出失败提示窗
					conFailPop.showAtLocation(title1, Gravity.CENTER, 0, 0);
				}
				time.setText(String.valueOf(timeNumber));
				break;
			case NOTIFI:
				timeNotifi = false;
				System.out.println("break out...............");
				ToastUtils.showToast(
						ConnectingWifiActivity.this,
						getStringResource(R.string.connect_search_success), Toast.LENGTH_SHORT);
				Intent i = new Intent(ConnectingWifiActivity.this,
						ConnectSuccActivity.class);
				if(changeWifi){
					i.putExtra("changeWifi", true);
				}
				// The found DeviceInfo is handed over through shared business data under
				// searchDevice; this activity is not finished here.
				HfApplication.getInstance().saveBusinessDate("searchDevice",
						msg.obj);
				startActivity(i);
				break;
			case STOP:
				System.out.println("~~~~handler stop");
				// Clearing the flag ends the search loop on its next check.
				iDevSearchFlag = 0;
				NativeWifiJni.listenModeStop();
				System.out.println("break out...............");
				ToastUtils.showToast(
						ConnectingWifiActivity.this,
						getStringResource(R.string.connect_search_failure), Toast.LENGTH_SHORT);
				break;
			default:
				break;
			}
		}
	}

	private PopupWindow getConnPop() {
		View view = LayoutInflater.from(this).inflate(
				R.layout.conn_failed_pop, null);
		// Fills the screen; the layout was inflated with no parent, so its root's own layout
		// parameters are not applied.
		PopupWindow pop = new PopupWindow(view, LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		cancleAdd = (TextView) view.findViewById(R.id.stopAdd);
		continueAdd = (TextView) view.findViewById(R.id.continueAdd);
		connFailure = (LinearLayout) view.findViewById(R.id.connFail);
		pop.setFocusable(true);
		// Focusable plus a non-null background lets the back key and outside touches dismiss the
		// popup on older Android versions, where a null background disables that.
		pop.setBackgroundDrawable(new BitmapDrawable());
		return pop;
	}
}

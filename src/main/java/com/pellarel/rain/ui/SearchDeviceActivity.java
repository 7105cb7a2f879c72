/*
 * Waits after Wi-Fi setup for a device to announce itself and then moves on to the success screen.
 * Intent extras choose between two native listening modes. A discovery thread polls NativeWifiJni
 * until it gets a JSON reply carrying "SerialNum" or 120 seconds pass. A second thread ticks once
 * a second to drive an on-screen countdown; when it runs out, a failure popup offers help, retry
 * or exit. Both threads talk to the UI only through MyHandler. The flags iDevSearchFlag and
 * timeNotifi, shared across threads, stop the polling and the ticking.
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

public class SearchDeviceActivity extends BaseActivity implements android.view.View.OnClickListener {

	@InjectView(R.id.searchDeviceReturn) private ImageView searchReturn;
	@InjectView(R.id.searchtitle1) private TextView searchTitle1;
	@InjectView(R.id.search3) private TextView searchTime;
	private static final int CHANGETIME = 0x099;
	private static final int NOTIFI = 0xB1F;
	private static final int STOP = 0xB20;
	
	private TextView cancleAdd;
	private TextView continueAdd;
	private LinearLayout connFailure;
	private PopupWindow conFailPop;
	private boolean ifwifiSetting = false;
	private boolean changeWifi = false;
	private boolean timeNotifi = true;
	/**
	 * Countdown in seconds shown to the user; reaching 1 ends the search and shows the failure
	 * popup.
	 */
	private int timeNumber = 120;		//配置绑定超时时间
	/**
	 * 1 while discovery is polling; 0 once a device is found, the search fails or time runs out,
	 * and every stop path checks it first.
	 */
	private int iDevSearchFlag = 1;
	private String captureSn = "";
	private String ssid = "";
	private MyHandler handler;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_device_layout);
		HfApplication.getInstance().addActivity(this);
		HfApplication.getInstance().addSettingWifiActivity(this);
		Intent i = getIntent();
		ifwifiSetting = i.getBooleanExtra("wifisetting", false);
		changeWifi = i.getBooleanExtra("changeWifi", false);
		captureSn = i.getStringExtra("captureSn");
		ssid = i.getStringExtra("ssid");
		
		if(HfApplication.getInstance().isZh()){
			// Styles characters 0 to 4 of the title string in Chinese and 0 to 16 otherwise.
			setTitleConlor(0,4);
		}else{
			setTitleConlor(0,16);
		}
		initToListener();
		// Native setup runs with the scanned serial only in the mode where discovery sends Wi-Fi
		// info itself.
		if(!ifwifiSetting) NativeWifiJni.WifiEnvInit(captureSn);
		deviceDiscovery();
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Unlike discovery, this thread sleeps before each tick, so the first tick lands
				// one second after creation.
				while(timeNotifi){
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
	
	private PopupWindow getConnPop(){
		View view = LayoutInflater.from(this).inflate(R.layout.conn_failed_pop, null);
		PopupWindow pop = new PopupWindow(view,  
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		// These views are stored in fields so initToListener can attach click listeners to them,
		// so the popup must be built first.
		cancleAdd = (TextView)view.findViewById(R.id.stopAdd);
		continueAdd = (TextView)view.findViewById(R.id.continueAdd);
		connFailure = (LinearLayout)view.findViewById(R.id.connFail);
		pop.setFocusable(true);
		pop.setBackgroundDrawable(new BitmapDrawable());
		return pop;
	}

	public void deviceDiscovery(){
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					long initTime = System.currentTimeMillis();
					System.out.println("初始时间::" +initTime);
					while(iDevSearchFlag==1){
						String devInfo;
						if(ifwifiSetting)
						{
							System.out.println("wifi........................");
							// In Wi-Fi setting mode it only listens (mode 0); otherwise each pass
							// first sends the Wi-Fi info, then listens in mode 1.
							devInfo = NativeWifiJni.listenModeStart(0);
						}
						else
						{
							System.out.println("voice........................");
							NativeWifiJni.StartSendWifiInfo(1);
							devInfo = NativeWifiJni.listenModeStart(1);
						}
						System.out.println("searchInfo::" + devInfo);
						// A null or empty reply means nothing was heard, and the loop polls again
						// after 50 ms.
						if(devInfo!=null&&!devInfo.equals("")){
							try {
								DeviceInfo info = new DeviceInfo();
								info.setDeviceId(new JSONObject(devInfo).getString("SerialNum"));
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
						// Hard limit of 120,000 ms, counted from when the thread started, separate
						// from the countdown ticks.
						if(nowTime - initTime > 1000 * 120){
							iDevSearchFlag = 0;
							Message m = new Message();
							m.what = STOP;
							System.out.println("要超时了哦~~~~~~~~~~~~~~");
							handler.sendMessage(m);
						}
						Thread.sleep(50);
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}
	
	private void initToListener(){
		handler = new MyHandler(Looper.myLooper());
		conFailPop = getConnPop();
		
		continueAdd.setOnClickListener(SearchDeviceActivity.this);
		cancleAdd.setOnClickListener(SearchDeviceActivity.this);
		connFailure.setOnClickListener(SearchDeviceActivity.this);
		searchReturn.setOnClickListener(SearchDeviceActivity.this);
	}
	
	@Override
	protected void onDestroy() {
		timeNotifi = false;
		// Stops the native listener only when the search is still running. Clearing queued
		// messages keeps late ticks and results from reaching the handler after destroy.
		if(iDevSearchFlag==1){
			iDevSearchFlag = 0;
			NativeWifiJni.listenModeStop();
		}
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		timeNotifi = false;
		if(iDevSearchFlag==1){
			Message m = new Message();
			m.what = STOP;
			handler.sendMessage(m);
		}
	}
	
	private void setTitleConlor(int start, int end){
		final SpannableString styledText = new SpannableString(getStringResouce(R.string.search_device_oneline));  
	    styledText.setSpan(new TextAppearanceSpan(this, R.style.textStyle), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);  
	    searchTitle1.setText(styledText, TextView.BufferType.SPANNABLE);  
	}
	
	private String getStringResouce(int id){
		return getResources().getString(id);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.connFail:
			Intent i = new Intent(SearchDeviceActivity.this,BrowserActivity.class);
			i.putExtra("urlNum", 8);
			if(HfApplication.getInstance().isZh()){
				i.putExtra("loadUrl", "http://service.vendor.example/public/app_html/peizhishibai.html");
			}else{
				i.putExtra("loadUrl", "http://service.vendor.example/public/app_html_en/peizhishibai.html");
			}
			startActivity(i);
			break;
		case R.id.continueAdd:
			conFailPop.dismiss();
			//重选wifi
			HfApplication.getInstance().closeWifiActivity();
			break;
		case R.id.stopAdd:
			conFailPop.dismiss();
			//结束
			HfApplication.getInstance().exist();
			break;
		case R.id.searchDeviceReturn:
			timeNotifi = false;
			if(iDevSearchFlag==1){
				Message m = new Message();
				m.what = STOP;
				handler.sendMessage(m);
			}
			finish();
			break;
		}
	}
	
	class MyHandler extends Handler{
		private MyHandler(Looper loop){
			super(loop);
		}
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case CHANGETIME:
				timeNumber--;
				// Starting from 120, this fires on the 119th tick, after about 119 seconds. The
				// label still updates, showing 1.
				if(timeNumber==1){
					timeNotifi=false;
					iDevSearchFlag = 0;
					NativeWifiJni.listenModeStop();
					conFailPop.showAtLocation(searchTitle1, Gravity.CENTER, 0, 0);
				}
				searchTime.setText(String.valueOf(timeNumber) + getStringResouce(R.string.search_time));
				break;
			case NOTIFI:											//发现设备情况
				timeNotifi=false;
				System.out.println("break out...............");
				ToastUtils.showToast(SearchDeviceActivity.this, getStringResouce(R.string.connect_search_success), Toast.LENGTH_SHORT);
				Intent intent = new Intent(SearchDeviceActivity.this,ConnectSuccActivity.class);
				// changeWifi is passed on only when it is true. The found DeviceInfo is handed
				// over through the application under the key "searchDevice" rather than the
				// intent.
				if(changeWifi) intent.putExtra("changeWifi", true);
				HfApplication.getInstance().saveBusinessDate("searchDevice", msg.obj);
				startActivity(intent);
				break;
			case STOP:
				System.out.println("~~~~handler stop");
				// Ending the search here also stops the native listener, so back, return and parse
				// failures all shut it down the same way.
				iDevSearchFlag = 0;
				NativeWifiJni.listenModeStop();
				System.out.println("break out...............");
				ToastUtils.showToast(SearchDeviceActivity.this, getStringResouce(R.string.connect_search_failure), Toast.LENGTH_SHORT);
				break;
			}
		}
	}
}

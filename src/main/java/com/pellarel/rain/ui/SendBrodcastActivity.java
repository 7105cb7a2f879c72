/*
 * Sends the Wi-Fi credentials chosen on earlier screens to a device through NativeWifiJni while
 * showing a 120-second countdown, then opens SearchDeviceActivity. onCreate reads ssid, password,
 * encrypt and captureSn from the application's business data and initialises the native
 * environment with the serial. It then starts two background threads: one posts a tick to
 * MyHandler every second, and one sends the credentials. The shared flag timeNotifi keeps the tick
 * thread alive, and the return, next, back and countdown-end paths clear it.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.TextView.BufferType;

import com.pellarel.rain.base.HfApplication;
import com.pellarel.smallraindrops.again.R;
import com.welvoTra.wifiJni.NativeWifiJni;

import roboguice.inject.InjectView;

public class SendBrodcastActivity extends BaseActivity implements OnClickListener {
	
	@InjectView(R.id.searchReturn)
	private ImageView searchReturn;
	@InjectView(R.id.sendContent)
	private TextView connectText;
	@InjectView(R.id.sendtitle1)
	private TextView sendTitle1;
	@InjectView(R.id.sendTitle2)
	private TextView sendTitle2;
	@InjectView(R.id.sendnumber)
	private TextView time;
	@InjectView(R.id.send3)
	private TextView sendContent;
	@InjectView(R.id.sendNext)
	private Button sendNext;
	@InjectView(R.id.deviceImg)
	private ImageView deviceImg;
	//连接失败弹出框
	private PopupWindow conFailPop;
	private TextView cancleAdd;
	private TextView continueAdd;
	private LinearLayout connFailure;
	
	
	/**
	 * Read from the launching intent and only passed on unchanged to SearchDeviceActivity.
	 */
	private boolean ifwifiSetting = false;
	private String captureSn = "";
	private String encry = "";
	private boolean changeWifi = false;
	private String ssid = "";
	private String password = "";
	/**
	 * Stays -1 until onCreate reads it; only its mapped text in encry reaches the native call.
	 */
	private int encrypt = -1;
	/**
	 * Loop condition of the tick thread; it is written on the UI thread and read on the worker
	 * thread.
	 */
	private boolean timeNotifi = true;
	/**
	 * Seconds left, lowered once per tick by MyHandler and shown in the time view.
	 */
	private int timeNumber = 120;
	private static final int CHANGETIME = 0x99;
	private MyHandler handler;
	/**
	 * Passed to StartSendWifiInfo; nothing in this class changes it from 0.
	 */
	private int searchType = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sendbrodcast_layout);
		
		//设置页面颜色部分
		if(HfApplication.getInstance().isZh()){
		  // The highlighted range depends on the language because the same resource has different
		  // text: Chinese highlights characters 3 to 6, other languages 0 to 9, with the end index
		  // exclusive.
		  setTitleColor(3,7);
		}else{
		  setTitleColor(0,10);
		}
		
		if(HfApplication.getInstance().isZh()){
		  setContentColor(2,6);
		}else{
		  setContentColor(13,17);
		}
		
		HfApplication.getInstance().addActivity(this);
		HfApplication.getInstance().addSettingWifiActivity(this);
		
		// Must run before the tick thread starts, because it creates the handler that the thread
		// posts to.
		initToListener();
		
		Intent intent = getIntent();
		ifwifiSetting = intent.getBooleanExtra("wifisetting", false);
		changeWifi = intent.getBooleanExtra("changeWifi", false);
		ssid = (String) HfApplication.getInstance().getBusinessDate("ssid");
		password = (String) HfApplication.getInstance().getBusinessDate("password");
		encrypt = (Integer) HfApplication.getInstance().getBusinessDate("encrypt");
		captureSn = (String) HfApplication.getInstance().getBusinessDate("captureSn");
		// The serial prefix picks the picture: "50…" gives c1, "51…" gives c2, and anything else
		// gives c6.
		if(captureSn.startsWith("50")){
			deviceImg.setImageResource(R.drawable.pic_connect_c1);
		}else if(captureSn.startsWith("51")){
			deviceImg.setImageResource(R.drawable.pic_connect_c2);
		}else{
			deviceImg.setImageResource(R.drawable.pic_connect_c6);
		}
		
		// Turns the numeric code into the text sent to the device: 1 gives "WPA2-PSK", 3 gives
		// "WEP", and any other value, including the initial -1, gives "OPEN".
		if(encrypt == 1){
			encry = "WPA2-PSK";
		}else if(encrypt == 3){
			encry = "WEP";
		}else{
			encry = "OPEN";
		}
		// Runs before sendWifiToDevice so the native side is set up for this serial before any
		// broadcast.
		NativeWifiJni.WifiEnvInit(captureSn);
		
		// 每秒发送一次倒计时消息
		new Thread(new Runnable() {
			@Override
			public void run() {
				
				// The flag is checked only once per second, after each sleep and post, so the
				// first tick arrives about 1 s after start.
				while(timeNotifi){
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					// Ticks go through the handler so the countdown view is touched only on the
					// looper that the handler was built on, which is the one onCreate runs on.
					Message msg = new Message();
					msg.what = CHANGETIME;
					handler.sendMessage(msg);
				}
			}
		}).start();
		
		sendWifiToDevice();
	}
	
	/**
	 * 设置内容文字的颜色，主要为了实现高亮显示；
	 */
	private void setContentColor(int i,int j){
	  
	          // Styles the range [i, j) of the step_wifi_testing text; setSpan throws if the range
	          // lies outside the string.
	          SpannableString spannableString_title1 =new SpannableString(getStringResouce(R.string.step_wifi_testing));  
	    	      spannableString_title1.setSpan(new TextAppearanceSpan(this, R.style.textStyle),i,j,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);    
	    	      connectText.setText(spannableString_title1,BufferType.SPANNABLE);
		
	}
	
	private void sendWifiToDevice(){
		// Runs off the UI thread: the broadcast info is set first, then sending starts with
		// searchType.
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				
				NativeWifiJni.WifiBrodcastSSIDInfo(ssid, password, encry, captureSn);
				NativeWifiJni.StartSendWifiInfo(searchType);
				
			}
		}).start();
	}
	// 创建连接失败弹出框
		private PopupWindow getConnPop() {
			View view = LayoutInflater.from(this).inflate(
					R.layout.conn_failed_pop, null);
			// Built with no parent and fills the window on both axes.
			PopupWindow display_pop = new PopupWindow(view, LayoutParams.MATCH_PARENT,
					LayoutParams.MATCH_PARENT);

			cancleAdd = (TextView) view.findViewById(R.id.stopAdd);
			continueAdd = (TextView) view.findViewById(R.id.continueAdd);
			connFailure = (LinearLayout) view.findViewById(R.id.connFail);	
			display_pop.setFocusable(true);
			// 设置允许在外点击消失
			display_pop.setBackgroundDrawable(new BitmapDrawable());
			return display_pop;

		}
		
		private void initToListener(){
			
			handler = new MyHandler(Looper.myLooper());
			conFailPop = getConnPop();
			// Listeners can only be attached after getConnPop, because getConnPop assigns
			// cancleAdd, continueAdd and connFailure.
			continueAdd.setOnClickListener(this);
			cancleAdd.setOnClickListener(this);
			connFailure.setOnClickListener(this);
			
			sendNext.setOnClickListener(this);
			searchReturn.setOnClickListener(this);
		}
		/**
		 * 设置Title上的颜色；
		 */
		private void setTitleColor(int i,int j){
		  
		          // Same span scheme as setContentColor, applied to step_wifi_title1 in
		          // sendTitle1.
		          SpannableString spannableString_title1 =new SpannableString(getStringResouce(R.string.step_wifi_title1));  
		    	      spannableString_title1.setSpan(new TextAppearanceSpan(this, R.style.textStyle),i,j,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);    
		    	      sendTitle1.setText(spannableString_title1,BufferType.SPANNABLE);
			
		}

		/**
		 * 获取字符资源方法
		 */
		private String getStringResouce(int id) {
			return getResources().getString(id);
		}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.searchReturn:
			// Clears the flag before finishing so the tick thread stops posting to a closed
			// screen.
			timeNotifi = false;
			finish();
			break;
		case R.id.sendNext:
			timeNotifi = false;
			// Carries the same extras as the countdown path in MyHandler, so both ways forward
			// look the same to SearchDeviceActivity.
			Intent connNext = new Intent(SendBrodcastActivity.this, SearchDeviceActivity.class);
			connNext.putExtra("wifisetting", ifwifiSetting);
			connNext.putExtra("changeWifi", changeWifi);
			connNext.putExtra("captureSn", captureSn);
			connNext.putExtra("ssid", ssid);
			startActivity(connNext);
			finish();
			break;
		case R.id.connFail:
			//打开配置失败帮助页面；
			Intent toBrowser = new Intent(SendBrodcastActivity.this, BrowserActivity.class);
			// The help page gets urlNum 8 and a loadUrl chosen by isZh.
			toBrowser.putExtra("urlNum", 8);
             if(HfApplication.getInstance().isZh()){
            	 toBrowser.putExtra("loadUrl", "http://help.example/public/app_html/peizhishibai.html");
    		}else{
    			toBrowser.putExtra("loadUrl", "http://help.example/public/app_html_en/peizhishibai.html");	
    		}
			startActivity(toBrowser);
             break;
		case R.id.stopAdd://点击停止添加按钮；
		      // Both popup buttons dismiss the popup before handing control to the application
		      // object.
		      conFailPop.dismiss();
		      HfApplication.getInstance().exist();
			break;
		case R.id.continueAdd:
			 	conFailPop.dismiss();
				HfApplication.getInstance().closeWifiActivity();
			break;
		default:
			break;
		}
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Runs after super, which finishes the activity; the tick thread ends on its next check.
		timeNotifi = false;
	}
	
	/**
	 * An inner (non-static) class, so it can read and change the activity's countdown fields and
	 * start the next activity.
	 */
	class MyHandler extends Handler {
		private MyHandler(Looper loop) {
			super(loop);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case CHANGETIME:
				timeNumber --;
				// Fires at 1, not 0: starting from 120, the 119th tick brings timeNumber to 1 and
				// leaves the screen, and setText below still shows 1 on that tick.
				if(timeNumber == 1){
					timeNotifi = false;
					Intent connNext = new Intent(SendBrodcastActivity.this, SearchDeviceActivity.class);
					connNext.putExtra("wifisetting", ifwifiSetting);
					connNext.putExtra("changeWifi", changeWifi);
					connNext.putExtra("captureSn", captureSn);
					connNext.putExtra("ssid", ssid);
					startActivity(connNext);
					finish();
				}
				time.setText(String.valueOf(timeNumber));
				break;
			default:
				break;
			}
		}
	}
}

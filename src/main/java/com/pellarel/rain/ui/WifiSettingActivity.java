/*
 * Collects a Wi-Fi network name and password, makes sure the phone is on that network, and then
 * saves the credentials and opens ConnectActivity. On create and restart, the fields are filled
 * from the current Wi-Fi connection and from passwords stored through DAO. The next button has two
 * outcomes. If the phone is already on the typed SSID and a password is given, the current
 * connection is accepted as it is. Otherwise the SSID is looked up in a fresh scan, connected
 * through WifiAdmin and watched by a background thread that polls once a second. That thread
 * reports to MyHandler, which does the saving and navigation; encrypt is shared state written by
 * several methods and read when saving.
 */
package com.pellarel.rain.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiConfiguration.KeyMgmt;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pellarel.rain.base.HfApplication;
import com.pellarel.rain.config.WifiAdmin;
import com.pellarel.rain.config.WifiAdmin.WifiCipherType;
import com.pellarel.rain.db.DAO;
import com.pellarel.rain.util.DebugUtil;
import com.pellarel.rain.util.ToastUtils;
import com.pellarel.smallraindrops.again.R;

import java.util.ArrayList;
import java.util.List;

import roboguice.inject.InjectView;

public class WifiSettingActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener{
	@InjectView(R.id.wifisetting)
	private Button wifiNext;
	@InjectView(R.id.ssid)
	private EditText ssid;
	@InjectView(R.id.pwd_right)
	private ImageView showPwd;
	@InjectView(R.id.wifiPwd)
	private EditText wifiPwd;
	@InjectView(R.id.pwdRel)
	private RelativeLayout pwdRel;
	@InjectView(R.id.wifiReturn)
	private ImageView wifiReturn;
	@InjectView(R.id.wifi_right)
	private ImageView wifiRight;
	private PopupWindow wifiPop;// 列出wifi信息
	private ListView wifiList;
	private ImageView refresh;
	private TextView cancleWifi;
	private ConnectivityManager manager = null;
	private WifiManager wifiManager = null;
	/**
	 * Replaced, not just refilled, by getSrcType and scanWifiCallback; onItemClick reads the
	 * tapped row by its position in this list.
	 */
	private List<ScanResult> wifiResults = new ArrayList<ScanResult>();
	/**
	 * Set by a list tap or by getSrcType, and null when the typed SSID was not found in the latest
	 * scan; setNewWifi reads its capabilities.
	 */
	private ScanResult selectScan = null;
	private WifiAdapter adapter;
	private WifiAdmin mWifiAdmin;
	private MyHandler handler;
	// 1:WPA 3:WEP 4:不加密 -1:未知
	private int encrypt = -1;
	/**
	 * Message codes sent from the polling thread in setNewWifi to MyHandler.
	 */
	private static final int CONNECTWIFISUCC = 2855;
	private static final int CONNECTWIFIFAILURE = 2856;
	private DAO	dao;
	/**
	 * Taken from the starting intent and passed on unchanged to ConnectActivity.
	 */
	private boolean changeWifi = false;

	@Override
 	protected void onCreate(Bundle savedInstanceState) {
 		super.onCreate(savedInstanceState);
 		setContentView(R.layout.wifisetting_activity_layout);
 		// Must run before setOrgin and the DAO lookup below, because it fetches the system
 		// managers and creates dao.
 		initToListener();
 		changeWifi = getIntent().getBooleanExtra("changeWifi", false);
 		if (HfApplication.getInstance().getBooleanPreference("showPwd")) {
 	 		
 			// The masked field has the text class; the visible-password variation is set with no
 			// class bit. The "showPwd" preference and the icon are kept in step with these two.
 			wifiPwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
 			showPwd.setImageResource(R.drawable.ico_conwifi_password_show);
 			
 	 		} else {
 	 		
			wifiPwd.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
			showPwd.setImageResource(R.drawable.ico_conwifi_password_hide);
				
			}
		// Fills ssid from the live connection first, so the lookup below finds the stored password
		// for that network.
		setOrgin();
		if(dao.ifWifiExist(ssid.getText().toString().trim())) {
			wifiPwd.setText(dao.getPassword(ssid.getText().toString().trim()));
		}
		HfApplication.getInstance().addActivity(this);
	}
	private void setOrgin(){//进入当前界面之前，判断当前wifi的状态
		NetworkInfo info = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		WifiInfo wifiInfo =wifiManager.getConnectionInfo();	
		// When Wi-Fi is not connected nothing is touched, so the fields keep what they held.
		if (info.isConnected()) {
 			ssid.setText(wifiInfo.getSSID().replace("\"", ""));
 			int encypt = ifCurrentSer(wifiInfo);
 			if(encypt == 4) {
 				 wifiPwd.setText("");
 				pwdRel.setVisibility(View.GONE);
 			} else {
 				pwdRel.setVisibility(View.VISIBLE);
 			}
 			encrypt =encypt;
 			
 		}
	}
	@Override
	protected void onRestart() {
		super.onRestart();
		// Unlike onCreate, this clears the password when none is stored for the SSID, so a
		// password typed for another network is not left in place.
		setOrgin();
		if(dao.ifWifiExist(ssid.getText().toString().trim())) {
			wifiPwd.setText(dao.getPassword(ssid.getText().toString().trim()));
		} else {
			wifiPwd.setText("");
		}
		System.out.println("onRestart...........");
	}
	
	/**
	 * Returns an empty string when Wi-Fi is not connected; when connected it also overwrites
	 * encrypt from the current network's configuration.
	 */
	private String getSSID(){
		String currentSsid="";
		NetworkInfo info = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		WifiInfo wifiInfo =wifiManager.getConnectionInfo();	
		if (info.isConnected()) {
			System.out.println("111111111111");
 			 encrypt =ifCurrentSer(wifiInfo);
 			 currentSsid = wifiInfo.getSSID().replace("\"", "");
 		}
		return currentSsid ;
		
	}
	/**
	 * An entry matches only if both the quote-stripped SSID and the network id agree; with no
	 * match the result stays -1. Two saved networks with the same name are told apart by id.
	 */
	private int ifCurrentSer(WifiInfo wifiInfo){//判断当前是否连接在已配的wifi上
		List<WifiConfiguration> wifiConfigList = wifiManager
      				  .getConfiguredNetworks();
		int curSecurity = -1;
		for(WifiConfiguration wifiConfiguration: wifiConfigList) {
			//wifiConfiguration中的SSId是由双引好括起来的
			
			String configSSid = wifiConfiguration.SSID.replace("\"", "");
			String currentSSid = wifiInfo.getSSID().replace("\"", "");
			System.out.println("currentSSID ::"+currentSSid);
			if(currentSSid.equals(configSSid) && wifiInfo.getNetworkId() ==wifiConfiguration.networkId) {
				Log.e("WifiSetting","当前网络安全性：" +getSecurity(wifiConfiguration));
				curSecurity =	getSecurity(wifiConfiguration);
				break;
				
			} else {
				continue;
			}
		}
		return curSecurity;
			
	}
	/**
	 * Maps the key management of a saved network to 1 for WPA-PSK, 2 for EAP or 802.1X, 3 for
	 * other networks with a first WEP key, and 4 when that key is null. These values are stored
	 * into encrypt.
	 */
	private int getSecurity(WifiConfiguration config) {  
        int security=SECURITY_NONE;  
        if (config.allowedKeyManagement.get(KeyMgmt.WPA_PSK)) {  
            security = 1;  
        } else if (config.allowedKeyManagement.get(KeyMgmt.WPA_EAP)  
                || config.allowedKeyManagement.get(KeyMgmt.IEEE8021X)) {  
            security = 2;  
        } else {  
            security = 3;
            if(config.wepKeys[0] == null){
            	security = 4;
            }
        }  
        return security;  
    }  
	static final int SECURITY_NONE = 0;  
	static final int SECURITY_WEP = 1;
	static final int SECURITY_PSK = 2;
	static final int SECURITY_EAP = 3;
	private void initToListener() {
		wifiReturn.setOnClickListener(this);
 		// 初始化获取连接状态
 		manager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
 		// 初始化获得WIFI管理器
 		wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
 		
 		wifiRight.setOnClickListener(this);
 		
 		// Must come before the listener calls below, since it is what assigns wifiList, refresh
 		// and cancleWifi.
 		wifiPop = getWifiPop();
 		mWifiAdmin = new WifiAdmin(this);
 		
 		refresh.setOnClickListener(this);
 		cancleWifi.setOnClickListener(this);
 		wifiList.setOnItemClickListener(this);
 		
 		wifiNext.setOnClickListener(this);
 		
 		showPwd.setOnClickListener(this);
 		// onCreate runs this on the UI thread, so the handler's messages run there too and may
 		// touch views and start activities.
 		handler = new MyHandler(Looper.myLooper());
 		dao = new DAO(this);
	}
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		default:
				break;
		case R.id.refreshWifi:
			scanWifiCallback();
			break;
		case R.id.wifiCancle:
			wifiPop.dismiss();
			break;
		case R.id.wifiReturn:
			finish();
			break;
		case R.id.wifi_right://打开系统wifi设置
			Intent wifiSettingsIntent = new Intent(Settings.ACTION_WIFI_SETTINGS);
		 		startActivity(wifiSettingsIntent);
			break;

		case R.id.pwd_right://选择是否显示密码
			if (HfApplication.getInstance().getBooleanPreference("showPwd")) {
 			HfApplication.getInstance().saveBooleanPreference("showPwd", false);
 			wifiPwd.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
 			 showPwd.setImageResource(R.drawable.ico_conwifi_password_hide);
 	 			wifiPwd.invalidate();
 			} else {
 			HfApplication.getInstance().saveBooleanPreference("showPwd", true);
 		 wifiPwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
 			showPwd.setImageResource(R.drawable.ico_conwifi_password_show);
 	 				wifiPwd.invalidate();

 			}
			break;
		case R.id.wifisetting:
			if(ssid.getText().toString().trim().equals("")) {//先判断ssid
				ToastUtils.showToast(this, getStringResouce(R.string.step_wifi_nossid), Toast.LENGTH_SHORT);
				return;
				}
			// Also refreshes encrypt from the current connection, so the value saved in the
			// shortcut below matches the network in use.
			String setSsid = getSSID();
				// Shortcut: already on the typed SSID with a non-empty password, so credentials
				// are saved and the next screen opens without reconnecting. An empty password
				// falls through to the scan path.
				if(setSsid.equals(ssid.getText().toString().trim())) {//判断连接的wifi我是否和输入的一样
					if(wifiPwd.getText().toString().trim().equals(""))
						;
						else{
					// SSID and password are joined with a star, e.g. Home and abc123 give
					// Home*abc123.
					String voiceContext = ssid.getText().toString().trim() + "*" + wifiPwd.getText().toString().trim();
					HfApplication.getInstance().saveBusinessDate("voiceContext", voiceContext);
					HfApplication.getInstance().saveBusinessDate("ssid", ssid.getText().toString().trim());
					HfApplication.getInstance().saveBusinessDate("password", wifiPwd.getText().toString().trim());
					HfApplication.getInstance().saveBusinessDate("encrypt", encrypt);
					System.out.println("encrypt::"+encrypt);
					Intent i = new Intent(this,ConnectActivity.class);
					if (changeWifi) {
						i.putExtra("changeWifi", true);
					}
					// Inserts the SSID on first use, otherwise overwrites its stored password.
					if(dao.ifWifiExist(ssid.getText().toString().trim())) {
						dao.updatePassword(ssid.getText().toString().trim(), wifiPwd.getText().toString().trim());
					} else {
						dao.addWifi(ssid.getText().toString().trim(), wifiPwd.getText().toString().trim());
					}
					startActivity(i);
					// Leaves the switch, so the scan-and-connect steps below are skipped.
					break;
				} 
			} 
		
			// Sets selectScan to the first scan result whose SSID matches, or leaves it null.
			getSrcType(ssid.getText().toString().trim());
			if (selectScan == null) {
 				ToastUtils.showToast(this, getStringResouce(R.string.step_wifi_noavalible), Toast.LENGTH_SHORT);
 				return;
			}
			// Called for its effect on encrypt; its boolean result is not used here.
			ifNeedPass(selectScan);
			if(encrypt == 4) {
				 wifiPwd.setText("");
				pwdRel.setVisibility(View.GONE);
			} else {
				pwdRel.setVisibility(View.VISIBLE);
			}
			System.out.println("222222222222222222222222222");
			// An empty password needs confirmation first; the dialog's positive button runs the
			// same two calls as below.
			if(		wifiPwd.getText().toString().trim().equals("")) {
				showTipDialog();
				break;
			}
			showProDialog();
				setNewWifi();
			break;
		
		}
	}
	
	/**
	 * Needs selectScan to be non-null. WPA is tested before WEP, so capabilities such as
	 * [WPA2-PSK-CCMP][ESS] give the WPA type and encrypt 1, and only a result naming neither gives
	 * encrypt 4.
	 */
	private void setNewWifi(){
   		WifiCipherType type;
   		if (selectScan.capabilities.toUpperCase().contains("WPA")) {
   			type = WifiCipherType.WIFICIPHER_WPA;
   			encrypt =1;
   		} else if (selectScan.capabilities.toUpperCase().contains("WEP")) {
   			type = WifiCipherType.WIFICIPHER_WEP;
   			encrypt =3;
   		} else {
   			type = WifiCipherType.WIFICIPHER_NOPASS;
   			encrypt =4;
   		}
   		String pwd = wifiPwd.getText().toString().trim();
   		// Kept final so the polling thread can compare against the SSID as it was when the
   		// connection started.
   		final String sid = ssid.getText().toString().trim();
   		mWifiAdmin.connect(ssid.getText().toString().trim(), pwd, type);
   		// 每秒检查一次连接状态，18秒后超时
   		new Thread(new Runnable() {

			@Override
			public void run() {
				// Counts completed one-second sleeps. The counts 1 to 17 each check the
				// connection, and reaching 18 sends the failure message. An interrupted sleep does
				// not add to the count.
				int timeMin = 0;
				NetworkInfo info;
				WifiInfo wifiInfo;
				while(true){
					try {
						Thread.sleep(1000);
						timeMin++;
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
					if (timeMin >= 18) {
						Message m = new Message();
						m.what = CONNECTWIFIFAILURE;
						// Each run of the loop ends right after sending one message, success or
						// failure.
						handler.sendMessage(m);
						break;
					} else {
						info = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);	
						wifiInfo = wifiManager.getConnectionInfo();
						DebugUtil.d("searchTime",+timeMin+"");
						// Success means Wi-Fi is connected to the network asked for; another
						// network the phone is still on does not count.
						if (info.isConnected() && wifiInfo.getSSID().replace("\"", "").equals(sid)) {
							Message m = new Message();
							m.what = CONNECTWIFISUCC;
							m.obj = wifiInfo.getSSID();
				 			handler.sendMessage(m);
				 			break;
				 		}
					}
				}
			}
		}).start(); 
	}
	/**
	 * The popup fills the screen; its list, refresh icon and cancel text are stored in fields for
	 * the listeners and adapter.
	 */
	private PopupWindow getWifiPop(){
		View view = LayoutInflater.from(this).inflate(R.layout.wifi_pop_layout, null);
		 PopupWindow pop = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		 wifiList = (ListView) view.findViewById(R.id.wifiList);
		 refresh = (ImageView) view.findViewById(R.id.refreshWifi);
		 cancleWifi = (TextView) view.findViewById(R.id.wifiCancle);
		 pop.setFocusable(true);
	     pop.setBackgroundDrawable(new BitmapDrawable());   //点击空白消失
	     return pop;
	}
	
	public void onBackPressed() {
		super.onBackPressed();
	}
	private void getSrcType(String sid) {
		// Cleared first so a selection from an earlier tap or scan is not reused when the SSID is
		// missing now.
		selectScan = null;
		mWifiAdmin.startScan();
		wifiResults.clear();
		wifiResults = mWifiAdmin.getWifiList();
		System.out.println("SID::"+sid);
		for(int i=0;i<wifiResults.size();i++) {
			// Scan SSIDs are compared with quotes removed, and the first match wins.
			if(wifiResults.get(i).SSID.replace("\"", "").equals(sid)){
			
			selectScan = wifiResults.get(i);
			
			break;
		}
	}
	}
	private void scanWifiCallback(){
 		mWifiAdmin.startScan();
 		wifiResults.clear();
 		wifiResults = mWifiAdmin.getWifiList();
 		// With results, a new adapter is built over the new list; with none, the list is hidden
 		// and a toast is shown.
 		if(wifiResults.size() > 0) {
 			wifiList.setVisibility(View.VISIBLE);
 			adapter = new WifiAdapter(wifiResults);
 			wifiList.setAdapter(adapter);
 		} else {
 			 wifiList.setVisibility(View.GONE);
 			ToastUtils.showToast(this, getResources().getString(R.string.stepwifi_pop_enavalabue), Toast.LENGTH_SHORT);
 		}
 	}
	/**
	 * Returns false only when capabilities name neither WPA nor WEP, and sets encrypt to 1, 3 or 4
	 * as a side effect.
	 */
	private boolean ifNeedPass(ScanResult wifiResult) {
 		boolean need = true;
 		WifiCipherType type;
 		if (wifiResult.capabilities.toUpperCase().contains("WPA")) {
 			type = WifiCipherType.WIFICIPHER_WPA;
 			encrypt =1;
 		} else if (wifiResult.capabilities.toUpperCase().contains("WEP")) {
 			type = WifiCipherType.WIFICIPHER_WEP;
 			encrypt =3;
 		} else {
 			type = WifiCipherType.WIFICIPHER_NOPASS;
 			encrypt =4;
 			need = false;
 		}
 		return need;

 	}
	/**
	 * Signal is in dBm, so its absolute value is compared: -55 gives the strong icon, -70 the
	 * middle one, -85 the weak one. The calls to ifNeedPass also rewrite encrypt, so drawing rows
	 * changes that field.
	 */
	public void setLevelImage(ScanResult scanresult,ImageView wifiLevel) {
		if(ifNeedPass(scanresult)){
			if(Math.abs(scanresult.level)<60){
				wifiLevel.setImageResource(R.drawable.ico_conwifi_lock_srtong);
			}else if(Math.abs(scanresult.level)<80){
				wifiLevel.setImageResource(R.drawable.ico_conwifi_lock_middle);
				}else{
					wifiLevel.setImageResource(R.drawable.ico_conwifi_lock_pussy);
					}
			}else{
				if(Math.abs(scanresult.level)<60){
					wifiLevel.setImageResource(R.drawable.ico_conwifi_unlock_srtong);
				}else if(Math.abs(scanresult.level)<80){
					wifiLevel.setImageResource(R.drawable.ico_conwifi_unlock_middle);
					}else{
						wifiLevel.setImageResource(R.drawable.ico_conwifi_unlock_pussy);
						}
				}
	}
	/**
	 * Both cases dismiss the progress dialog that was shown before setNewWifi started the polling
	 * thread.
	 */
	class MyHandler extends Handler{

		private MyHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch(msg.what) {
			case CONNECTWIFISUCC:
				
				dismissDialog();
				// Reads the fields when the message arrives, so edits made during the wait are
				// what get saved; the saved keys and DAO update match the shortcut in onClick.
				String voiceContext = ssid.getText().toString().trim() + "*" + wifiPwd.getText().toString().trim();
				HfApplication.getInstance().saveBusinessDate("voiceContext", voiceContext);
				HfApplication.getInstance().saveBusinessDate("ssid", ssid.getText().toString().trim());
				HfApplication.getInstance().saveBusinessDate("password", wifiPwd.getText().toString().trim());
				HfApplication.getInstance().saveBusinessDate("encrypt", encrypt);
				System.out.println("info::ssid:"+ssid.getText().toString().trim());
				Intent i1 = new Intent(WifiSettingActivity.this,ConnectActivity.class);
				if (changeWifi) {
					i1.putExtra("changeWifi", true);
				}
				if(dao.ifWifiExist(ssid.getText().toString().trim())) {
					dao.updatePassword(ssid.getText().toString().trim(), wifiPwd.getText().toString().trim());
				} else {
					dao.addWifi(ssid.getText().toString().trim(), wifiPwd.getText().toString().trim());
				}
				startActivity(i1);
				break;
			case CONNECTWIFIFAILURE:
				dismissDialog();
				ToastUtils.showToast(WifiSettingActivity.this, getStringResouce(R.string.device_setting_wifi_error), Toast.LENGTH_SHORT);
				break;
			}
		}
		
	}

	
	/**
	 * Keeps a reference to the list it was built with; a rescan replaces the adapter instead of
	 * changing this list.
	 */
	class WifiAdapter extends BaseAdapter{
		private List<ScanResult> wifis;
		class ViewHolder {
			TextView textSsid;
			TextView ifconnect;
			ImageView single;
		}
		public WifiAdapter(List<ScanResult> wifiScans) {
 			this.wifis = wifiScans;
 		}
		@Override
		public int getCount() {
			return wifis.size();
		}
		@Override
		public Object getItem(int position) {
			return wifis.get(position);
		}
		@Override
		public long getItemId(int position) {
			return position;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Recycled rows keep their ViewHolder in the tag, so the three lookups run only when a
			// row is first inflated.
			if (convertView == null) {
 				holder = new ViewHolder();
 				convertView = LayoutInflater.from(WifiSettingActivity.this).inflate(R.layout.wifi_scans_item, null);
 				holder.textSsid = (TextView) convertView.findViewById(R.id.ssid);
 				holder.ifconnect = (TextView) convertView.findViewById(R.id.wifiState);
 				holder.single = (ImageView) convertView.findViewById(R.id.level);
 				convertView.setTag(holder);
 			} else {
 				holder = (ViewHolder) convertView.getTag();
 			}
			if(mWifiAdmin.isConnect(wifis.get(position))){
				holder.ifconnect.setText(getResources().getString(R.string.stepwifi_pop_connect));
			} else {
				holder.ifconnect.setText("");
			}
				// Shows the SSID exactly as reported by the scan.
				holder.textSsid.setText(wifis.get(position).SSID);
			//设置信号强度
				setLevelImage(wifis.get(position),holder.single);
			return convertView;
		}
		
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The position is used on wifiResults, so this list must still be the one the adapter
		// shows.
		selectScan = wifiResults.get(position);
		// For open networks the password is emptied and its row hidden; otherwise the row is shown
		// and the text kept.
		if(ifNeedPass(selectScan)) {
			pwdRel.setVisibility(View.VISIBLE);
		} else {
			wifiPwd.setText("");
			pwdRel.setVisibility(View.GONE);
		}
		ssid.setText(selectScan.SSID);
		wifiPop.dismiss();
	}
	/**
	 * The positive button goes on with an empty password and starts the connection; the negative
	 * one only closes the dialog.
	 */
	private void showTipDialog() {
		
		AlertDialog.Builder build = new AlertDialog.Builder(this);
		build.setTitle(getStringResouce(R.string.tip));
		build.setMessage(R.string.step_set_nopwd);
		build.setPositiveButton(getStringResouce(R.string.positive), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				showProDialog();
				setNewWifi();
				
			}
			
		});
		build.setNegativeButton(getStringResouce(R.string.cancle), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				
			}
		});
		build.show();
		
	}
	private String getStringResouce(final int id) {
 		return getResources().getString(id);
 	}
}

/*
 * Shows the alarm list for the housekeeping tab. It first asks the server for the user's devices,
 * and only when at least one has alarms switched on does it load alarm records, five at a time.
 * Both requests answer through HttpInterfaceFactory callbacks that post message codes to
 * MyHandler, which then updates the views. alarmDatas is the one list that every path fills and
 * the adapter reads, so each first-page load clears it and each load-more appends to it. A shared
 * "alarmRefresh" flag in HfApplication makes onViewCreated or onResume reload once, and each of
 * them clears the flag.
 */
package com.pellarel.rain.housekeeping;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pellarel.rain.base.HfApplication;
import com.pellarel.rain.bean.AlarmDataBean;
import com.pellarel.rain.bean.DeviceInfo;
import com.pellarel.rain.factory.HttpInterfaceFactory;
import com.pellarel.rain.util.ImageLoaderUtil;
import com.pellarel.rain.util.ToastUtils;
import com.pellarel.rain.view.DynamicListView;
import com.pellarel.smallraindrops.again.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import roboguice.fragment.RoboFragment;
import roboguice.inject.InjectView;

/**
 * Registers itself in initToListener as the listener for clicks, pull-refresh, load-more and row
 * clicks.
 */
public class HouseKeepingFragment extends RoboFragment implements View.OnClickListener,DynamicListView.DynamicListViewListener,AdapterView.OnItemClickListener{
	
	@InjectView(R.id.alarmSet)
	private TextView alarmSet;
	@InjectView(R.id.defaultView)
	private LinearLayout defaultView;
	@InjectView(R.id.defaultBtn)
	private Button toSetting;
	@InjectView(R.id.alarmList)
	private DynamicListView alarmListView;
	@InjectView(R.id.nofiles)
	private LinearLayout noAlarmFile;
	private View rootView;
	private MyHandler handler;
	private MyAlarmAdapter adapter;
	
	private FragmentActivity context;
	/**
	 * Devices from the last getdeviceinfo reply whose isopen_alarm is "1". Only its size is read,
	 * to choose between the setup prompt and the alarm list.
	 */
	private List<DeviceInfo> hasAlarm = new ArrayList<DeviceInfo>();
	/**
	 * Alarm rows loaded so far, in server order. MyAlarmAdapter shares this same list, so appended
	 * rows show after notifyDataSetChanged without a new adapter.
	 */
	private List<AlarmDataBean> alarmDatas = new ArrayList<AlarmDataBean>();
	/**
	 * Message codes posted from the HTTP callbacks to MyHandler.
	 */
	private static final int GETALARMDATALIST = 1544;
	private static final int LOADMORE = 1555;
	private static final int GETALARMDEVICE = 1507; 
	/**
	 * Page size and first index for getalarmlist. A refresh asks for index 0 with count 5, and
	 * load-more asks from alarmDatas.size().
	 */
	private static final int COUNT = 5;
	private static final int STARTINDEX = 0;
	/** request failed */
	private static final int REQUEST_ERROR = 2110;
	/** server returned an error code or the response could not be parsed */
	private static final int RESPONSE_ERROR = 2114;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Kept for inflating rows, starting activities and reading strings. getStringResouce
		// relies on it, so those paths need the fragment to be attached.
		context = (FragmentActivity)activity;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Listeners are attached after super.onViewCreated, where RoboFragment injects the
		// @InjectView fields; before that call the fields are null.
		initToListener();
		// Reloads the first page only when no alarms are held and the shared flag is true. It goes
		// straight to the alarm list without the device check, then clears the flag so that
		// onResume does not reload again.
		if(((alarmDatas == null) || (alarmDatas.size() < 1)) && (HfApplication.getInstance().getBusinessDate("alarmRefresh") != null) && ((Boolean)HfApplication.getInstance().getBusinessDate("alarmRefresh"))){
			System.out.println("onView create ..................................");
			alarmDatas.clear();
			getAlarmMessage(STARTINDEX, COUNT, false);
			HfApplication.getInstance().saveBusinessDate("alarmRefresh", false);
		}
	}
	private void initToListener(){
		alarmSet.setOnClickListener(this);
		toSetting.setOnClickListener(this);
		
		alarmListView.setDoMoreWhenBottom(false);
		alarmListView.setOnMoreListener(this);
		alarmListView.setOnRefreshListener(this);
		
		alarmListView.setOnItemClickListener(this);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// The view is inflated once and kept, so the device request and the reset of alarmDatas
		// run only on the first call.
		if(rootView == null){
			rootView = inflater.inflate(R.layout.keephuse_fg_layout, null);
			// Must run before getAlarmDevice, because the response callback posts to handler.
			initWedget(rootView);
			alarmDatas.clear();
			getAlarmDevice();
			// This first load also answers a pending "alarmRefresh", so onViewCreated and
			// onResume do not request the first page again.
			HfApplication.getInstance().saveBusinessDate("alarmRefresh", false);
		}
		
		// A reused rootView may still belong to the previous container, and Android refuses to add
		// a view that already has a parent, so it is detached first.
		ViewGroup parent = (ViewGroup) rootView.getParent();  
        if (parent != null) {  
            parent.removeView(rootView);  
        }  
		
		return rootView;
	}
	
	/**
	 * Today's date as yyyy-MM-dd. Each alarm's date is compared with it as a string to label
	 * today's rows.
	 */
	private String getCurrentDate(){
  	  SimpleDateFormat   sDateFormat   =   new   SimpleDateFormat("yyyy-MM-dd"); 
        return sDateFormat.format(new   Date());
    }
	
	/**
	 * Current time as HH:mm:ss, the same shape as an alarm's latest time, so both can be split on
	 * ':'.
	 */
	private String getCurrentTime(){
    	  SimpleDateFormat   sDateFormat   =   new   SimpleDateFormat("HH:mm:ss"); 
          String   date   =   sDateFormat.format(new   Date());
          System.out.println("data::::::::"+date);
    	  return date;
      }
	
	/**
	 * Asks getdeviceinfo for the session's devices and rebuilds hasAlarm from the reply. Code 0
	 * posts GETALARMDEVICE. Any other code, a missing key or a non-numeric share_num posts
	 * RESPONSE_ERROR, and a failed request posts REQUEST_ERROR.
	 */
	private void getAlarmDevice() {
		Map<String,String> params = new HashMap<String,String>();
		params.put("session_id", (String)HfApplication.getInstance().getBusinessDate("sessionId"));
		HttpInterfaceFactory.getPost("service/service/getdeviceinfo?", params, (String)HfApplication.getInstance().getBusinessDate("loginPwd"),new HttpInterfaceFactory.postCallBack() {
			
			@Override
			public void responseSuccess(String response) {
				
				 try {
					 
					 JSONObject jobject = new JSONObject(response);
					 
					 int code = jobject.getInt("code");
					 if(code == 0){
						 
						 JSONArray array = jobject.getJSONArray("data");
						 // Cleared only once a code-0 reply has yielded its data array, so a
						 // failed request keeps the previous device list.
						 hasAlarm.clear();
						 for(int i = 0; i < array.length(); i++){
								DeviceInfo info = new DeviceInfo();
								
								JSONObject jo = array.getJSONObject(i);
								info.setDeviceId(jo.getString("device_id"));
								info.setDeviceIp(jo.getString("device_ip"));
								info.setDeviceMAC(jo.getString("device_mac"));
								info.setDeviceModle(jo.getString("device_modle"));
								info.setDeviceName(jo.getString("device_name"));
								info.setDeviceNumber(jo.getString("device_number"));
								info.setDeviceSSID(jo.getString("device_ssid"));
								info.setDeviceVersion(jo.getString("device_firmware_ver"));
								info.setIfOnline(jo.getString("device_status"));
								info.setLatestVersion(jo.getString("hard_version"));
								info.setSharedNum(Integer.parseInt(jo.getString("share_num")));
								info.setIsLive(jo.getString("islive"));
								info.setDeviceOrder(jo.getString("user_device_ref"));
								info.setDeviceImg(jo.getString("device_img"));
								info.setIsopen_alarm(jo.getString("isopen_alarm"));
								// Only devices with alarms switched on are counted; any other
								// value leaves the device out.
								if(info.getIsopen_alarm().equals("1")){
									hasAlarm.add(info);
								}
							}
						 Message m = new Message();
						 m.what = GETALARMDEVICE;
						 handler.sendMessage(m);
					 }else{
						 Message m = new Message();
						 m.what = RESPONSE_ERROR;
						 handler.sendMessage(m);
					 }
					 
				} catch (Exception e) {
					 e.printStackTrace();
					 Message m = new Message();
					 m.what = RESPONSE_ERROR;
					 handler.sendMessage(m);
				}
			}
			
			@Override
			public void responseError(int errorCode) {
				Message m = new Message();
				m.what = REQUEST_ERROR;
				handler.sendMessage(m);
			}
		});
	}
	/**
	 * The handler is bound to the looper of the thread that calls this method. Here that is
	 * onCreateView, so handleMessage runs on the UI thread and may touch views.
	 */
	private void initWedget(View rootView) {
		handler = new MyHandler(Looper.myLooper());
	}
	
	/**
	 * get alarm message
	 */
	public void getAlarmMessage(int start,int count,final boolean isLoadMore){
		// Requests count alarms starting at index start and appends them to alarmDatas without
		// clearing it, so callers clear the list first for a fresh page. isLoadMore chooses
		// between LOADMORE, which refreshes the existing adapter, and GETALARMDATALIST, which
		// builds a new one. Failures post the same error codes as getAlarmDevice.
		Map<String,String> params = new HashMap<String,String>();
		params.put("session_id", (String)HfApplication.getInstance().getBusinessDate("sessionId"));
		params.put("index", new StringBuilder().append(start).toString());
		params.put("count", new StringBuilder().append(count).toString());
		HttpInterfaceFactory.getPost("service/service/getalarmlist?", params, (String)HfApplication.getInstance().getBusinessDate("loginPwd"),new HttpInterfaceFactory.postCallBack() {
			
			@Override
			public void responseSuccess(String response) {
				try {
					JSONObject jobject = new JSONObject(response);
					int code = jobject.getInt("code");
					
					if(code == 0){
						
						JSONArray array = jobject.getJSONArray("data");
						for(int i = 0; i < array.length(); i++){
							JSONObject object = array.getJSONObject(i);
							AlarmDataBean alarm = new AlarmDataBean();
							alarm.setAlarmType(object.getString("event_type"));
							alarm.setDeviceId(object.getString("device_id"));
							alarm.setData(object.getString("dates"));
							alarm.setLatestTime(object.getString("times"));
							// The file count arrives as a string. A non-numeric value throws into
							// the catch below and posts RESPONSE_ERROR.
							alarm.setFiles(Integer.parseInt(object.getString("count")));
							alarm.setLatestFilePath(object.getString("alarm_img"));
							alarmDatas.add(alarm);
						}
						if(isLoadMore){
							Message m = new Message();
							m.what = LOADMORE;
							handler.sendMessage(m);
						}else{
							Message m = new Message();
							m.what = GETALARMDATALIST;
							handler.sendMessage(m);
						}
						
					}else{
						 Message m = new Message();
						 m.what = RESPONSE_ERROR;
						 handler.sendMessage(m);
					 }
					
				} catch (Exception e) {
					e.printStackTrace();
					 Message m = new Message();
					 m.what = RESPONSE_ERROR;
					 handler.sendMessage(m);
				}
			}
			
			@Override
			public void responseError(int errorCode) {
				 Message m = new Message();
				 m.what = REQUEST_ERROR;
				 handler.sendMessage(m);
			}
		});
	}
	/**
	 * Turns every outcome code posted by the two request callbacks into view changes. As an inner
	 * class, it reads the fragment's fields directly.
	 */
	class MyHandler extends Handler{

		private MyHandler(Looper looper){
			super(looper);
		}
		
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
				switch (msg.what) {
				case GETALARMDEVICE:
					// With no alarm-enabled device it shows the setup prompt and hides the
					// settings entry; otherwise it requests the first page of alarms.
					if(hasAlarm.size() < 1){
						defaultView.setVisibility(View.VISIBLE);
						alarmSet.setVisibility(View.GONE);
					}else{
						defaultView.setVisibility(View.GONE);
						alarmSet.setVisibility(View.VISIBLE);
						alarmDatas.clear();
						getAlarmMessage(STARTINDEX, COUNT, false);
					}
					break;
					
				case GETALARMDATALIST:
					// Both list states are ended on every outcome, because this same handler
					// answers first loads, refreshes and load-more.
					alarmListView.doneMore();
					alarmListView.doneRefresh();
					// An empty first page swaps the list for the no-alarms view.
					if(alarmDatas.size() < 1){
						alarmListView.setVisibility(View.GONE);
						noAlarmFile.setVisibility(View.VISIBLE);
					}else{
						alarmListView.setVisibility(View.VISIBLE);
						noAlarmFile.setVisibility(View.GONE);
	                    // Each first-page load sets a new adapter over the same alarmDatas list.
	                    adapter = new MyAlarmAdapter(alarmDatas);
	                    alarmListView.setAdapter(adapter);
					}
					break;
					
				case LOADMORE:
					
					alarmListView.doneMore();
					alarmListView.doneRefresh();
					// An adapter exists only after a non-empty first page. Until then, appended
					// rows wait in alarmDatas for the next GETALARMDATALIST.
					if(adapter != null){
						adapter.notifyDataSetChanged();
					}
					break;
					
				// A failed request and a bad reply show the same toast and leave the held data as
				// it is.
				case REQUEST_ERROR:
					alarmListView.doneMore();
					alarmListView.doneRefresh();
					ToastUtils.showToast(context, getStringResouce(R.string.alarm_getalarm_failed),Toast.LENGTH_SHORT );
					break;
					
				case RESPONSE_ERROR:
					alarmListView.doneMore();
					alarmListView.doneRefresh();
					ToastUtils.showToast(context, getStringResouce(R.string.alarm_getalarm_failed),Toast.LENGTH_SHORT );
			 		break;
					
				default:
					break;
				}
		}
	}
	
	/**
	 * Reads the list it was given rather than a copy, so changes to that list appear after
	 * notifyDataSetChanged.
	 */
	class MyAlarmAdapter extends BaseAdapter{
		
		private List<AlarmDataBean> alarms = new ArrayList<AlarmDataBean>();
		
		private MyAlarmAdapter(List<AlarmDataBean> alarmbeans){
			alarms = alarmbeans;
		}
		
		@Override
		public int getCount() {
			return alarms.size();
		}

		@Override
		public Object getItem(int position) {
			return alarms.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if(convertView == null){
				holder = new ViewHolder();
				convertView = LayoutInflater.from(context).inflate(R.layout.alarm_adapter_layout, null);
				holder.data = (TextView)convertView.findViewById(R.id.data);
				holder.fileNum = (TextView)convertView.findViewById(R.id.fileNum);
				holder.lastImage = (ImageView)convertView.findViewById(R.id.lastImage);
				holder.lastTime = (TextView)convertView.findViewById(R.id.time);
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder)convertView.getTag();
			}
			
			if(alarms.get(position).getData().equals(getCurrentDate())){
				holder.data.setText(getStringResouce(R.string.keephouse_fg_today));
			}else{
				holder.data.setText(alarms.get(position).getData());
			}
			
			// The file count followed by the unit string, for example 3 and then alarm_file_num.
			holder.fileNum.setText(new StringBuilder().append(alarms.get(position).getFiles()).append(getStringResouce(R.string.alarm_file_num)).toString());
			
			// seconds since midnight, for now and for the latest alarm file
			int timeCur = Integer.parseInt(getCurrentTime().split(":")[0])*3600+Integer.parseInt(getCurrentTime().split(":")[1])*60+Integer.parseInt(getCurrentTime().split(":")[2]);
			// For "13:50:00" this gives 13*3600+50*60+0 = 49800. With the current time at 14:05:30
			// (50730), the gap below is 930 seconds.
			int  timeFile = Integer.parseInt(alarms.get(position).getLatestTime().split(":")[0])*3600+Integer.parseInt(alarms.get(position).getLatestTime().split(":")[1])*60+Integer.parseInt(alarms.get(position).getLatestTime().split(":")[2]);
			
			System.out.println("fileData:::"+alarms.get(position).getLatestTime());
			System.out.println("timeCur::"+timeCur+"  timeFile::"+timeFile);
			if(alarms.get(position).getData().equals(getCurrentDate())){
				// Integer division truncates toward zero: 930 seconds gives 15, and -30 seconds
				// gives 0, which still passes the check below.
				int tempMin = (timeCur - timeFile)/60;
				System.out.println("tempMin::" + tempMin);
				// Today's alarms under an hour old show the minutes plus the before label in
				// orange. Older ones, or ones a minute or more later than now, show the raw time
				// in grey.
				if((tempMin > -1) && (tempMin < 60)){
					holder.lastTime.setText(new StringBuilder().append(tempMin).append(getStringResouce(R.string.keephouse_fg_before)).toString());
					holder.lastTime.setTextColor(Color.parseColor("#eb752c"));
				}else{
					holder.lastTime.setText(alarms.get(position).getLatestTime());
					holder.lastTime.setTextColor(Color.parseColor("#a6adb1"));
				}
			}else{
				holder.lastTime.setText(alarms.get(position).getLatestTime());
				holder.lastTime.setTextColor(Color.parseColor("#a6adb1"));
			}
			ImageLoaderUtil.getImageLoader().displayImage(alarms.get(position).getLatestFilePath(), holder.lastImage,getDefDsiImgOpt());
			
			return convertView;
		}
		
		class ViewHolder{
			TextView data;
			TextView lastTime;
			TextView fileNum;
			ImageView lastImage;
		}
	}
	/**
	 * Uses one placeholder for loading, an empty URI and failure. Images are cached in memory and
	 * on disk, decoded as RGB_565 (2 bytes per pixel) and subsampled by an integer factor.
	 */
	public DisplayImageOptions getDefDsiImgOpt(){
		return new DisplayImageOptions.Builder()
		.showStubImage(R.drawable.pic_message_nor)
		.showImageForEmptyUri(R.drawable.pic_message_nor)
		.showImageOnFail(R.drawable.pic_message_nor)
		.cacheInMemory(true)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
		.cacheOnDisc(true)
		.build();
	}
	private String getStringResouce(int id){
		return context.getResources().getString(id);
	}
	@Override
	public void onClick(View v) {
		// The settings entry and the setup-prompt button both open SettingAlarmActivity.
		switch(v.getId()){
		case R.id.alarmSet:
			Intent intent = new Intent(context,SettingAlarmActivity.class);
			startActivity(intent);
			break;
		case R.id.defaultBtn:
			Intent i = new Intent(context,SettingAlarmActivity.class);
			startActivity(i);
			break;
		}
	}
	@Override
	public boolean onRefreshOrMore(DynamicListView dynamicListView,
			boolean isRefresh) {
		// Pull-to-refresh clears the list and reloads from index 0. Load-more asks from the
		// current size; for example, 10 rows held requests index 10, count 5.
		if(isRefresh){
			alarmDatas.clear();
			getAlarmMessage(STARTINDEX, COUNT, false);
		}else{
			getAlarmMessage(alarmDatas.size(), COUNT, true);
		}
		return false;
	}
	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
		Intent i = new Intent(context,AlarmImageDetailActivity.class);
		System.out.println("select ::"+position);
		// The row index is shifted down by one before reading alarmDatas, so a click at position 1
		// passes the first alarm to AlarmImageDetailActivity through HfApplication.
		HfApplication.getInstance().saveBusinessDate("alarmDevice", alarmDatas.get(position-1));
		startActivity(i);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		System.out.println("onResume..................");
		// When the flag is set, the whole chain restarts from the device check, and clearing the
		// flag afterwards makes this run once.
		if((HfApplication.getInstance().getBusinessDate("alarmRefresh") != null) && ((Boolean)HfApplication.getInstance().getBusinessDate("alarmRefresh"))){
			alarmDatas.clear();
			// The adapter shows alarmDatas, so the rows it held go at once.
			if(adapter != null){
				adapter.notifyDataSetChanged();
			}
			getAlarmDevice();
			HfApplication.getInstance().saveBusinessDate("alarmRefresh", false);
		}
		
	}
}

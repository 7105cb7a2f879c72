/*
 * Collects a title, description and category for sharing a device's live stream, then submits them
 * in two stages. onCreate reads the selected device from HfApplication and requests both its
 * address and the list of live categories. Every network reply and the share result become
 * Messages for MyHandler, which applies all view changes on the creating thread's looper.
 * Submitting first starts the RTMP share natively on a worker thread; only after that succeeds are
 * the details posted to adddevicelive.
 */
package com.pellarel.rain.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.pellarel.rain.config.Consts;
import com.pellarel.PlatForm.PlatFormMediaPlayer;
import com.pellarel.rain.base.HfApplication;
import com.pellarel.rain.bean.AliveTypeBean;
import com.pellarel.rain.bean.DeviceInfo;
import com.pellarel.rain.factory.HttpInterfaceFactory;
import com.pellarel.rain.util.ToastUtils;
import com.pellarel.smallraindrops.again.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import roboguice.inject.InjectView;

public class AliveSettingActivity extends BaseActivity implements View.OnClickListener{
	@InjectView(R.id.Alive)private Button submitAlive;
	@InjectView(R.id.settingCancle)private Button settingCancle;
	@InjectView(R.id.aliveTitle)private EditText aliveTitle;
	@InjectView(R.id.aliveMessage)private EditText aliveMessage;
	@InjectView(R.id.location)private TextView location;
	@InjectView(R.id.spinnerType)private Spinner spinner;
	private ArrayAdapter<String> adapter;
	private DeviceInfo dInfo;
	private MyHandler handler;
	/**
	 * aliveTypes and aliveStr are filled together in the same order. A spinner position over
	 * aliveStr is therefore also a valid index into aliveTypes.
	 */
	private List<AliveTypeBean> aliveTypes=new ArrayList<AliveTypeBean>();
	private List<String> aliveStr=new ArrayList<String>();
	/**
	 * Holds the last spinner position. It stays 0 until the listener fires, so the first loaded
	 * category is used by default.
	 */
	private int selectPositon=0;
	/**
	 * These are message codes for MyHandler, and Consts' 2110, 2111 and 2114 are also sent to it.
	 * All values must stay distinct.
	 */
	private static final int GETLOCATIONSUCC=1803;
	private static final int GETLOCATIONFAILURE=1804;
	private static final int HASADD=1037;
	private static final int NOTOWN=1038;
	private static final int SHARERTMPSUCC=1039;
	private static final int SHARERTMOFAILURE=1040;
	private static final int GETTYPESUCC=2051;
	private static final int GETTYPEERROR=2050;
	/**
	 * Channel and stream numbers passed to the native share call; both are fixed at 1 here.
	 */
	private int channelId=1;
	private int streamId=1;
	private String userName="";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// ADJUST_PAN shifts the window instead of resizing it when the keyboard opens over the
		// text fields.
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		setContentView(R.layout.alive_setting_layout);
		dInfo=(DeviceInfo) HfApplication.getInstance().getBusinessDate("select");
		// This must run before the two requests below, because it creates the handler that their
		// callbacks post to.
		initToListener();
		// Without a selected device the address lookup is skipped, and submitting reports a
		// failed share.
		if(dInfo!=null)
		{
			getLocation();
		}
		getAliveType();
		userName=HfApplication.getInstance().getPreference("userName");
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,int position, long id) {
				System.out.println("position ::"+position);
				selectPositon=position;
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
			
		});
	}
	private void getAliveType()
	{
		Map<String,String>map=new HashMap<String, String>();
		map.put("session_id",(String) HfApplication.getInstance().getBusinessDate("sessionId"));
		// The session id goes in the map, and the cached loginPwd value is passed to getPost as a
		// separate argument.
		HttpInterfaceFactory.getPost("service/service/getlivetype?", map, (String)HfApplication.getInstance().getBusinessDate("loginPwd"), new HttpInterfaceFactory.postCallBack() {
			@Override
			public void responseSuccess(String response) 
			{
				try
				{
					JSONObject jobject=new JSONObject(response);
					int code=jobject.getInt("code");
					if(code==0)
					{
						JSONArray array=jobject.getJSONArray("data");
						for(int i=0;i<array.length();i++)
						{
							JSONObject object=array.getJSONObject(i);
							AliveTypeBean type=new AliveTypeBean();
							type.setTypeId(object.getString("typeid"));
							type.setTypeName(object.getString("typename"));
							// Two category names are excluded by exact string match, so they never
							// reach the spinner or aliveTypes.
							if(!type.getTypeName().equals("最新")&&!type.getTypeName().equals("推荐"))
							{
								aliveTypes.add(type);
								aliveStr.add(type.getTypeName());
							}
						}
						// Success is posted even when no category survives the filter. The spinner
						// is then empty, and submit shows alive_setting_alive_geterror.
						Message m=new Message();
						m.what=GETTYPESUCC;
						handler.sendMessage(m);
					}
					else
					{
						Message m=new Message();
						m.what=GETTYPEERROR;
						handler.sendMessage(m);
					}
				}
				catch(Exception e)
				{
					e.printStackTrace();
					Message m=new Message();
					m.what=GETTYPEERROR;
					handler.sendMessage(m);
				}
			}
			@Override
			public void responseError(int errorCode) 
			{
				Message m=new Message();
				m.what=GETTYPEERROR;
				handler.sendMessage(m);
				
			}
		});
	}
	
	private void getLocation()
	{
		Map<String,String> map=new HashMap<String, String>();
		map.put("session_id", (String)HfApplication.getInstance().getBusinessDate("sessionId"));
		map.put("device_id",dInfo.getDeviceId());
		HttpInterfaceFactory.getPost("service/service/getdeviceaddress?", map, (String)HfApplication.getInstance().getBusinessDate("loginPwd"),new HttpInterfaceFactory.postCallBack() {
			@Override
			public void responseSuccess(String response) 
			{
				try
				{
					JSONObject jobject=new JSONObject(response);
					int code=jobject.getInt("code");
					if(code==0)
					{
						JSONObject object=jobject.getJSONObject("data");
						String location=object.getString("address");
						System.out.println("location::"+location);
						Message m=new Message();
						m.what=GETLOCATIONSUCC;
						m.obj=location;
						handler.sendMessage(m);
					}
					else
					{
						// A non-zero code still posts GETLOCATIONSUCC but with no obj. The handler
						// then sees a null address and shows the same location-failure toast as
						// GETLOCATIONFAILURE.
						Message m=new Message();
						m.what=GETLOCATIONSUCC;
						handler.sendMessage(m);
					}
				}
				catch(Exception e)
				{
					e.printStackTrace();
					Message m=new Message();
					m.what=GETLOCATIONSUCC;
					handler.sendMessage(m);

				}
			}
			@Override
			public void responseError(int errorCode) 
			{
				Message m=new Message();
				m.what=GETLOCATIONFAILURE;
				handler.sendMessage(m);
			}

		});
	}
	private void initToListener()
	{
		settingCancle.setOnClickListener(this);
		submitAlive.setOnClickListener(this);
		handler=new MyHandler(Looper.myLooper());
	}
	@Override
	public void onClick(View v) {
		switch (v.getId())
		{
		case R.id.settingCancle:
			finish();
			break;
		case R.id.Alive:
			String title=aliveTitle.getText().toString().trim();
			String message=aliveMessage.getText().toString().trim();
			// Categories must be loaded before submitting, because SubmitAliveInfo indexes
			// aliveTypes by selectPositon.
			if(aliveTypes.size()<1)
			{
				ToastUtils.showToast(this, getStringResource(R.string.alive_setting_alive_geterror),Toast.LENGTH_SHORT);
			}
			else
			{
				// checkInput requires only a title here. An empty description is caught later, in
				// the SHARERTMPSUCC case, after the native share has already succeeded.
				if(checkInput(title, message))
				{
					submitAliveDevice();
				}
			}
			break;
		}
	}

	/**
	 * Second stage of submit, reached only from SHARERTMPSUCC. Posts the device id, title, intro
	 * and the selected category's typeid. Code 0 maps to RESPONSESUCC, 1032 to HASADD, and 1033 to
	 * NOTOWN; any other code or a parse error maps to SYSTEMERROR.
	 */
	private void SubmitAliveInfo(String title,String message)
	{
		Map<String,String> map=new HashMap<String,String>();
		map.put("session_id", (String)HfApplication.getInstance().getBusinessDate("sessionId"));
		map.put("device_id",dInfo.getDeviceId());
		map.put("device_alive_title", title);
		map.put("device_alive_intro", message);
		map.put("typeid",aliveTypes.get(selectPositon).getTypeId());
		System.out.println("typeid::"+aliveTypes.get(selectPositon).getTypeId());
		HttpInterfaceFactory.getPost("service/service/adddevicelive?", map, (String)HfApplication.getInstance().getBusinessDate("loginPwd"),new HttpInterfaceFactory.postCallBack() 
		{
			@Override
			public void responseSuccess(String response) 
			{
				try
				{
					JSONObject jobject=new JSONObject(response);
					int code=jobject.getInt("code");
					if(code==0)
					{
						Message m=new Message();
						m.what=Consts.RESPONSESUCC;
						handler.sendMessage(m);
					}
					else if(code==1032)
					{
						Message m=new Message();
						m.what=HASADD;
						handler.sendMessage(m);
					}
					else if(code==1033)
					{
						Message m=new Message();
						m.what=NOTOWN;
						handler.sendMessage(m);
					}
					else
					{
						Message m=new Message();
						m.what=Consts.SYSTEMERROR;
						handler.sendMessage(m);
					}
				}
				catch(Exception e)
				{
					e.printStackTrace();
					Message m=new Message();
					m.what=Consts.SYSTEMERROR;
					handler.sendMessage(m);
				}
			}
			@Override
			public void responseError(int errorCode) 
			{
				// Every transport error is shown as a timeout, whatever errorCode holds.
				Message m=new Message();
				m.what=Consts.CONNECT_TIME_OUT;
				handler.sendMessage(m);
			}
		});
	}
	private void submitAliveDevice()
	{
		// The dialog stays up through both the native share and the following request, and is
		// dismissed in MyHandler's outcome cases.
		showProDialog();
		new Thread(new Runnable()
		{
			@Override
			public void run() {
				// The native call blocks, hence the worker thread. A null or empty returned string
				// counts as a failed share.
				String share=dInfo==null?null:PlatFormMediaPlayer.JniVideoRtmpStartShared(dInfo.getDeviceId(), channelId, streamId, userName);
				System.out.println("分享结果  JniVideoRtmpStartShared：：："+share);
				if(share!=null&&!share.equals(""))
				{
					Message m=new Message();
					m.what=SHARERTMPSUCC;
					handler.sendMessage(m);
					
				}
				else
				{
					Message m=new Message();
					m.what=SHARERTMOFAILURE;
					handler.sendMessage(m);
				}
			}
		}).start();
	}
	/**
	 * Runs every UI change for the async steps on the looper given in initToListener. Each case
	 * matches one message code posted by the callbacks or the share thread.
	 */
	class MyHandler extends Handler
	{
		private MyHandler(Looper looper)
		{
			super(looper);
		}
		public void handleMessage(Message msg) 
		{
			super.handleMessage(msg);
			Intent i;
			switch (msg.what)
			{
			case GETTYPESUCC:
				// The adapter wraps aliveStr itself, which is complete by the time this message
				// arrives.
				adapter=new ArrayAdapter<String>(AliveSettingActivity.this,
						android.R.layout.simple_spinner_item,aliveStr);
				adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				spinner.setAdapter(adapter);
				break;
			case GETTYPEERROR:
				ToastUtils.showToast(AliveSettingActivity.this, getStringResource(R.string.alive_setting_gettype_error), Toast.LENGTH_SHORT);
				break;
			case GETLOCATIONSUCC:
				String address=(String) msg.obj;
				if(address!=null&&!address.equals(""))
				{
					location.setText(address);
				}
				else
				{
					ToastUtils.showToast(AliveSettingActivity.this, getStringResource(R.string.alive_setting_location_failure), Toast.LENGTH_LONG);
				}
				break;
			case GETLOCATIONFAILURE:
				ToastUtils.showToast(AliveSettingActivity.this, getStringResource(R.string.alive_setting_location_failure), Toast.LENGTH_LONG);
				break;
			case HASADD:
				dismissDialog();
				ToastUtils.showToast(AliveSettingActivity.this, getStringResource(R.string.alive_setting_hasadd), Toast.LENGTH_SHORT);
				break;
			case NOTOWN:
				dismissDialog();
				ToastUtils.showToast(AliveSettingActivity.this, getStringResource(R.string.alive_setting_notown), Toast.LENGTH_SHORT);
				break;
			case SHARERTMPSUCC:
				// Title and description are read again from the fields at this point, so any edits
				// made while the share ran are what get submitted.
				if(aliveTitle.getText().toString().trim().equals("")||aliveMessage.getText().toString().trim().equals(""))
				{
					dismissDialog();
					ToastUtils.showToast(AliveSettingActivity.this, getStringResource(R.string.alive_intro), Toast.LENGTH_SHORT);
				}
				else
				{
					SubmitAliveInfo(aliveTitle.getText().toString().trim(), aliveMessage.getText().toString().trim());
				}
				break;
			case SHARERTMOFAILURE:
				dismissDialog();
				ToastUtils.showToast(AliveSettingActivity.this, getStringResource(R.string.alive_share_error), Toast.LENGTH_SHORT);
				break;
			case Consts.RESPONSESUCC:
				dismissDialog();
				// On success the next screen opens and this one closes, so pressing back does not
				// return to the form.
				i=new Intent(AliveSettingActivity.this,StartAliveActivity.class);
				startActivity(i);
				finish();
				break;
			case Consts.CONNECT_TIME_OUT:
				dismissDialog();
				ToastUtils.showToast(AliveSettingActivity.this, getStringResource(R.string.step_set_bind_timeout), Toast.LENGTH_SHORT);
				break;
			case Consts.SYSTEMERROR:
				dismissDialog();
				ToastUtils.showToast(AliveSettingActivity.this, getStringResource(R.string.loading_system_error), Toast.LENGTH_SHORT);
				break;
			}
		}
	}
	private String getStringResource(int id) {
		return getResources().getString(id);
	}
	/**
	 * Returns true only when the trimmed title is non-empty; otherwise it shows the
	 * alive_setting_input_info toast and returns false.
	 */
	private boolean checkInput(String title,String message)
	{
		boolean flag=false;
		if(title.equals(""))
		{
			ToastUtils.showToast(this, getStringResource(R.string.alive_setting_input_info), Toast.LENGTH_SHORT);
		}
		else
		{
			flag=true;
		}
		return flag;
	}
}

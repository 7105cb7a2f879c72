/*
 * Lists the users a selected device is shared with, and lets the owner revoke a share or change
 * the remark shown for a shared user. The device comes from the application's business data under
 * "select", and every request also sends the stored session id and login password through
 * HttpInterfaceFactory. Each request first shows the progress dialog; its callback turns the JSON
 * "code" into a message code and posts it to MyHandler, which dismisses the dialog and updates the
 * screen. A successful remark change fetches the list again, and a successful revoke closes the
 * screen.
 */
package com.pellarel.rain.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.TextAppearanceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.pellarel.rain.config.Consts;
import com.pellarel.rain.base.HfApplication;
import com.pellarel.rain.bean.DeviceInfo;
import com.pellarel.rain.bean.SharedUserInfo;
import com.pellarel.rain.factory.HttpInterfaceFactory;
import com.pellarel.rain.util.ImageLoaderUtil;
import com.pellarel.rain.util.ToastUtils;
import com.pellarel.rain.view.RoundImageView;
import com.pellarel.smallraindrops.again.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import roboguice.inject.InjectView;

public class MyAskFamilyActivity extends BaseActivity implements View.OnClickListener{
	@InjectView(R.id.myaskReturn)
	private ImageView askReturn;
	@InjectView(R.id.shareUserList)
	private ListView shareList;
	@InjectView(R.id.shareNumber)
	private TextView shareNum;
	/**
	 * Read once in onCreate and never replaced; it supplies both the shared count in the header
	 * and the device_id of the list request.
	 */
	private DeviceInfo select;
	/**
	 * Every network callback reports through this handler, so the handler must exist before the
	 * first request is sent.
	 */
	private MyHandler handler;
	/**
	 * These codes, together with Consts' 2110 and 2114 used below, must stay distinct from one
	 * another, because MyHandler dispatches on msg.what alone.
	 */
	private static final int NOTEXIST = 0x2A67;
	private static final int UNBINDSUCC = 0x2A65;
	private static final int GETSUCCESS = 0x293F;
	private static final int GETFAILURE = 0x2940;
	private static final int SETREMARKSUCC = 0x2A68;
	private static final int SETREMARKFAILU = 0x2A69;
	/**
	 * Cleared at the start of every fetch so that reloading after a remark change does not repeat
	 * rows. The adapter gets a copy, so clearing and refilling this list leaves the shown rows alone.
	 */
	private List<SharedUserInfo> sharedUser =new ArrayList<SharedUserInfo>();
	/**
	 * A new adapter is built on each successful fetch rather than the old one being updated.
	 */
	private UserAdapter adapter;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.myask_layout);
		// Must be stored before this screen opens, since setTitleColor and the fetch both call
		// methods on it.
		select = (DeviceInfo) HfApplication.getInstance().getBusinessDate("select");
		// Runs before getSharedUserInfo so the handler exists by the time a response arrives.
		initToListener();
		// highlight the shared count inside the localized message
		if(HfApplication.getInstance().isZh()){
			// Each pair is a one-character range [start, end) that must match where the count
			// falls after the localized prefix string, so the offsets depend on that string's
			// length.
			setTitleColor(9, 10);
		}else{
			setTitleColor(22, 23);
		}
		
		getSharedUserInfo();
		
	}
	
	/**
	 * Builds prefix + shared count + suffix and styles the [start, end) range;
	 * SPAN_EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge outside the style.
	 */
	private void setTitleColor(int start,int end){
		String info = getStringResouce(R.string.myask_meassge_one) + select.getSharedNum()+
				 getStringResouce(R.string.myask_message_two);
		SpannableString styledText = new SpannableString(info);
		styledText.setSpan(new TextAppearanceSpan(this ,R.style.textStyle), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE );
		shareNum.setText(styledText, TextView.BufferType.SPANNABLE);
	}
	
	/**
	 * Ends every path with exactly one message: GETSUCCESS after all rows parse, GETFAILURE for a
	 * nonzero code or any parse exception, CONNECT_TIME_OUT for a transport error. Each of these
	 * dismisses the dialog shown here.
	 */
	private void getSharedUserInfo(){
		showProDialog();
		sharedUser.clear();
		Map<String, String> params = new HashMap<String, String>();
		params.put("session_id",  (String)HfApplication.getInstance().getBusinessDate("sessionId"));
		params.put("device_id",select.getDeviceId());
		HttpInterfaceFactory.getPost("service/service/deviceshareusers?", params,(String)HfApplication.getInstance().getBusinessDate("loginPwd") 
				,new HttpInterfaceFactory.postCallBack() {
					
					@Override
					public void responseSuccess(String response) {
						try {
							JSONObject object = new JSONObject(response);
							int code = object.getInt("code");
							// Only code 0 counts as success; any other value is reported the same
							// way as a parse failure.
							if(code == 0){
								JSONArray array = object.getJSONArray("data");
								// An empty "data" array still reaches GETSUCCESS and gives an
								// empty list.
								for (int i = 0; i < array.length(); i++) {
									JSONObject obj = array.getJSONObject(i);
									SharedUserInfo userInfo = new SharedUserInfo();
									// A missing key makes getString throw, so the response is
									// reported as GETFAILURE. Rows parsed before that stay in
									// sharedUser until the next fetch clears it, but no adapter is
									// built from them.
									userInfo.setIconUrl(obj.getString("user_img"));
									userInfo.setUserName(obj.getString("user_name"));
									userInfo.setUserRemark(obj.getString("user_remarks"));
									userInfo.setUserId(obj.getString("user_id"));
									userInfo.setDeviceId(obj.getString("device_id"));
									sharedUser.add(userInfo);
								}
								Message m = new Message();
								m.what = GETSUCCESS;
								handler.sendMessage(m);
							}else{
								Message m = new Message();
								m.what = GETFAILURE;
								handler.sendMessage(m);
							}
						} catch (Exception e) {
							e.printStackTrace();
							Message m = new Message();
							m.what = GETFAILURE;
							handler.sendMessage(m);
						}
					}
					
					@Override
					public void responseError(int errorCode) {
						Message m = new Message();
						m.what = Consts.CONNECT_TIME_OUT;
						handler.sendMessage(m);
					}
				});
	}
	
	/**
	 * Uses one default head drawable while loading, for an empty URL and on failure. RGB_565
	 * stores 2 bytes per pixel instead of the 4 of ARGB_8888, and IN_SAMPLE_INT downsamples by
	 * whole-number factors. A new options object is built for each row that is bound.
	 */
	public DisplayImageOptions getDefDsiImgOpt(){
		return new DisplayImageOptions.Builder()
		.showStubImage(R.drawable.ico_mysetting_head_nor)
		.showImageForEmptyUri(R.drawable.ico_mysetting_head_nor)
		.showImageOnFail(R.drawable.ico_mysetting_head_nor)
		.cacheInMemory(true)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
		.cacheOnDisc(true)
		.build();
	}
	
	/**
	 * Only the positive button sends the revoke request; the ids are captured as finals so the
	 * listener can use them.
	 */
	private void cancleShareDialog(final String userId,final String deviceId){
		AlertDialog.Builder build = new AlertDialog.Builder(this);
		build.setTitle(getStringResouce(R.string.myask_cancle_title));
		build.setMessage(getStringResouce(R.string.myask_cancle_message));
		build.setPositiveButton(getStringResouce(R.string.positive), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				submitCancleShare(userId,deviceId);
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
	
	/**
	 * Code 0 gives UNBINDSUCC, and both 1029 and 1030 give NOTEXIST. Any other code or a parse
	 * failure gives SYSTEMERROR, and a transport error gives CONNECT_TIME_OUT.
	 */
	protected void submitCancleShare(String userId, String deviceId) {
		showProDialog();
		Map<String, String> params = new HashMap<String, String>();
		params.put("session_id",  (String)HfApplication.getInstance().getBusinessDate("sessionId"));
		params.put("user_id",userId);
		params.put("device_id", deviceId);
		HttpInterfaceFactory.getPost("service/service/cancelsharedevice?", params,(String)HfApplication.getInstance().getBusinessDate("loginPwd"), new HttpInterfaceFactory.postCallBack() {
			
			@Override
			public void responseSuccess(String response) {
				try {
					JSONObject object = new JSONObject(response);
					int code = object.getInt("code");
					if(code == 0){
						Message m = new Message();
						m.what = UNBINDSUCC;
						handler.sendMessage(m);
					}else if(code == 1029){
						Message m = new Message();
						m.what = NOTEXIST;
						handler.sendMessage(m);
					}
					
					else if(code == 1030){
						Message m = new Message();
						m.what = NOTEXIST;
						handler.sendMessage(m);
					}else{
						Message m = new Message();
						m.what = Consts.SYSTEMERROR;
						handler.sendMessage(m);
					}
				} catch (Exception e) {
					e.printStackTrace();
					// Has the same effect as the build-and-send pattern above: only msg.what is
					// set.
					handler.sendEmptyMessage(Consts.SYSTEMERROR);
				}
			}
			
			@Override
			public void responseError(int errorCode) {
				Message m = new Message();
				m.what = Consts.CONNECT_TIME_OUT;
				handler.sendMessage(m);
			}
		});
	}
	
	
	/**
	 * orginName is the row's stored remark and must not be null, because it is compared with
	 * equals and its length is used. The dialog is not cancelable, so it closes only through one
	 * of its buttons.
	 */
	private void showEditDialog(final String orginName,final String userId,final String dId){
		LayoutInflater inflater = LayoutInflater.from(this);
		View view = inflater.inflate(R.layout.edit_dialog_layout, null);
		final EditText text = (EditText)view.findViewById(R.id.inputName);
		if(orginName.equals("")){
			text.setHint(getStringResouce(R.string.myfamaily_noremark));
		}else{
			text.setText(orginName);
		}
		// The cursor goes to the end of an existing remark. For an empty remark the field stays
		// empty and shows the placeholder text as its hint.
		text.setSelection(orginName.length());
		
		AlertDialog.Builder build = new AlertDialog.Builder(this);
		build.setCancelable(false);
		build.setTitle(getStringResouce(R.string.myask_edit_title));
		build.setView(view);
		build.setPositiveButton(getStringResouce(R.string.positive), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// The input is trimmed before the checks. With remark "mom", an input of " mom "
				// counts as unchanged and no request is sent. With an empty remark, blank input
				// matches the first branch, so the not-changed message appears instead of the
				// empty-remark message.
				if(text.getText().toString().trim().equals(orginName)){
					ToastUtils.showToast(MyAskFamilyActivity.this, getStringResouce(R.string.myask_remark_notchange), Toast.LENGTH_SHORT);
				}else if(text.getText().toString().trim().equals("")){
					ToastUtils.showToast(MyAskFamilyActivity.this, getStringResouce(R.string.myask_remark_none), Toast.LENGTH_SHORT);
				}else{
					changeShareRemark(userId,dId,text.getText().toString().trim());
				}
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
	
	/**
	 * Code 0 gives SETREMARKSUCC, which reloads the list; 1027 gives SETREMARKFAILU; any other
	 * code or a parse failure gives SYSTEMERROR; a transport error gives CONNECT_TIME_OUT.
	 */
	protected void changeShareRemark(String userId, String deId,String remark) {
		showProDialog();
		Map<String, String> params = new HashMap<String, String>();
		params.put("session_id",  (String)HfApplication.getInstance().getBusinessDate("sessionId"));
		params.put("user_id",userId);
		params.put("device_id", deId);
		params.put("user_remarks",remark);
		HttpInterfaceFactory.getPost("service/service/setshareremarks?", params,(String)HfApplication.getInstance().getBusinessDate("loginPwd") 
				, new HttpInterfaceFactory.postCallBack() {
			
			@Override
			public void responseSuccess(String response) {
				try {
					JSONObject object = new JSONObject(response);
					int code = object.getInt("code");
					if(code == 0){
						Message m = new Message();
						m.what = SETREMARKSUCC;
						handler.sendMessage(m);
					}else if(code == 1027){
						Message m = new Message();
						m.what = SETREMARKFAILU;
						handler.sendMessage(m);
					}else{
						Message m = new Message();
						m.what = Consts.SYSTEMERROR;
						handler.sendMessage(m);
					}
				
				} catch (Exception e) {
					e.printStackTrace();
					Message m = new Message();
					m.what = Consts.SYSTEMERROR;
					handler.sendMessage(m);
				}
			}
			
			@Override
			public void responseError(int errorCode) {
				Message m = new Message();
				m.what = Consts.CONNECT_TIME_OUT;
				handler.sendMessage(m);
			}
		});
	}

	private void initToListener(){
		askReturn.setOnClickListener(this);
		// Binds to the looper of the thread running onCreate, which is the main thread, so
		// handleMessage may touch views and dialogs.
		handler = new MyHandler(Looper.myLooper());
	}
	private String getStringResouce(int id){
		return getResources().getString(id);
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.myaskReturn:
			finish();
			break;

		default:
			break;
		}
	}
	
	/**
	 * Each result case dismisses the progress dialog before showing a toast or changing the
	 * screen.
	 */
	class MyHandler extends Handler{

		private MyHandler(Looper looper) {
			super(looper);
			
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case Consts.CONNECT_TIME_OUT:
				dismissDialog();
				ToastUtils.showToast(MyAskFamilyActivity.this, getStringResouce(R.string.step_set_bind_timeout), Toast.LENGTH_SHORT);
				break;
			case Consts.SYSTEMERROR:
				dismissDialog();
				ToastUtils.showToast(MyAskFamilyActivity.this, getStringResouce(R.string.loading_system_error), Toast.LENGTH_SHORT);
				break;
			case UNBINDSUCC:
				dismissDialog();
				ToastUtils.showToast(MyAskFamilyActivity.this, getStringResouce(R.string.mycamer_unbind_succ), Toast.LENGTH_SHORT);
				// Stores true under "refresh" in the shared business data before this screen
				// closes; the list here is not fetched again.
				HfApplication.getInstance().saveBusinessDate("refresh",true);
				finish();
				break;

			case NOTEXIST:
				dismissDialog();
				ToastUtils.showToast(MyAskFamilyActivity.this, getStringResouce(R.string.mycamer_notexist), Toast.LENGTH_SHORT);
				break;
			case GETSUCCESS:
				dismissDialog();
				adapter = new UserAdapter(new ArrayList<SharedUserInfo>(sharedUser));
				shareList.setAdapter(adapter);
				break;
			case GETFAILURE:
				dismissDialog();
				ToastUtils.showToast(MyAskFamilyActivity.this, getStringResouce(R.string.myask_getinfo_failure), Toast.LENGTH_SHORT);
				break;
			case SETREMARKFAILU:
				dismissDialog();
				// Shows the same text as NOTEXIST.
				ToastUtils.showToast(MyAskFamilyActivity.this, getStringResouce(R.string.mycamer_notexist), Toast.LENGTH_SHORT);
				break;
			case SETREMARKSUCC:
				dismissDialog();
				ToastUtils.showToast(MyAskFamilyActivity.this, getStringResouce(R.string.myask_remark_succ), Toast.LENGTH_SHORT);
				// Starts a new fetch, which shows the progress dialog again and replaces the
				// adapter when it succeeds.
				getSharedUserInfo();
				break;
			default:
				break;
			}
		}
		
	}
	
	/**
	 * Works on a fixed snapshot of rows; each position indexes into that snapshot, not into
	 * sharedUser.
	 */
	class UserAdapter extends BaseAdapter{
		private List<SharedUserInfo> shareInfos;
		private UserAdapter(List<SharedUserInfo> userinfos) {
			shareInfos = userinfos;
		}

		@Override
		public int getCount() {
			return shareInfos.size();
		}

		@Override
		public Object getItem(int position) {
			return shareInfos.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The item id is the row position; no id comes from the data.
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Inflates a row only when there is no view to recycle, and keeps its child views in
			// the tag. A recycled view still shows the old row, so every field and listener is set
			// again below.
			if(convertView == null){
				holder  = new ViewHolder();
				convertView = LayoutInflater.from(MyAskFamilyActivity.this).inflate(R.layout.share_userinfo_adapter, null);
				holder.shareUserIcon = (RoundImageView) convertView.findViewById(R.id.userIcon);
				holder.editRemark = (ImageView) convertView.findViewById(R.id.modifyBtn);
				holder.shareUserName = (TextView) convertView.findViewById(R.id.shareUserName);
				holder.userRemark = (TextView) convertView.findViewById(R.id.myRemark);
				holder.unbind = (Button) convertView.findViewById(R.id.unbind);
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder) convertView.getTag();
			}
			
			ImageLoaderUtil.getImageLoader().displayImage(shareInfos.get(position).getIconUrl(), holder.shareUserIcon,getDefDsiImgOpt());
			holder.shareUserName.setText(shareInfos.get(position).getUserName());
			// An empty remark shows the placeholder text; the stored remark itself stays empty.
			holder.userRemark.setText(shareInfos.get(position).getUserRemark().equals("")?getStringResouce(R.string.myfamaily_noremark):shareInfos.get(position).getUserRemark());
			
			// Listeners are replaced on each bind, so a recycled row acts on its current position.
			holder.unbind.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					cancleShareDialog(shareInfos.get(position).getUserId(),shareInfos.get(position).getDeviceId());
				}
			});
			
			holder.editRemark.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Passes the stored remark rather than the displayed text, so an empty remark
					// opens the dialog with only the hint showing.
					showEditDialog(shareInfos.get(position).getUserRemark(),shareInfos.get(position).getUserId(),shareInfos.get(position).getDeviceId());
				}
			});
			return convertView;
		}
		
		class ViewHolder{
			RoundImageView shareUserIcon;
			TextView shareUserName;
			TextView userRemark;
			Button unbind;
			ImageView editRemark;
		}
		
	}
	
}

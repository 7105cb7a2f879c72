/*
 * Shows one live device chosen elsewhere and lets the user search for another device by its
 * number, redrawing the same screen with the result. onCreate reads the device from
 * application-wide business data and fills the views. A search click posts the number to the
 * server. The HTTP callback turns the reply into one of three message codes and sends it to
 * MyHandler, which closes the progress dialog and either shows a toast or calls updateData.
 * Tapping the image hands the current device to the video player and closes this screen.
 */
package com.pellarel.rain.shuidi;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.pellarel.rain.base.HfApplication;
import com.pellarel.rain.bean.AliveDeviceInfo;
import com.pellarel.rain.factory.HttpInterfaceFactory;
import com.pellarel.rain.ui.BaseActivity;
import com.pellarel.rain.util.ImageLoaderUtil;
import com.pellarel.rain.util.ToastUtils;
import com.pellarel.smallraindrops.again.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import roboguice.inject.InjectView;

/**
 * Its views are injected by RoboGuice annotations, so they are usable only after setContentView in
 * onCreate.
 */
public class SearchResultActivity extends BaseActivity implements
		View.OnClickListener {
	@InjectView(R.id.deviceImg)
	private ImageView deviceImg;
	@InjectView(R.id.closeResult)
	private ImageView closeResult;
	@InjectView(R.id.searchAction)
	private ImageView searchAction;
	@InjectView(R.id.selectAliveNum)
	private EditText selectAliveNum;
	@InjectView(R.id.resultStatus)
	private Button resultStatus;
	@InjectView(R.id.resultName)
	private TextView resultName;
	@InjectView(R.id.resultNum)
	private TextView resultNum;
	@InjectView(R.id.resultAtt)
	private TextView resultAtt;
	/**
	 * Device currently on screen: taken from business data in onCreate, replaced in the search
	 * callback, and read by updateData and the image click.
	 */
	private AliveDeviceInfo searchDevice = null;
	/**
	 * Built on the looper of the thread that runs onCreate, so messages from the HTTP callback run
	 * their view updates on that thread.
	 */
	private MyHandler handler;
	/**
	 * These three values only tell MyHandler which outcome a message carries.
	 */
	private static final int SEARCHFAILURE = 2624;// 搜索失败
	private static final int SEARCHSUCC = 2625;// 搜索成功
	private static final int NOTFOUND = 2626;// 没搜索到

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_result_layout);
		initToListener();
		// The key "selectDevice" must already hold an AliveDeviceInfo before this screen starts,
		// since every field below is read from it.
		searchDevice = (AliveDeviceInfo) HfApplication.getInstance()
				.getBusinessDate("selectDevice");

		// Prefills the search box with the shown number and puts the cursor after its last digit.
		selectAliveNum.setText(searchDevice.getAlive_num() + "");
		selectAliveNum.setSelection(selectAliveNum.getText().toString()
				.length());
		String currUser = HfApplication.getInstance().getPreference("userName");
		// Status "0" wins over ownership; for any other status the label depends on whether the
		// stored "userName" preference matches the device's owner.
		if (searchDevice.getAliveStatus().equals("0")) {
			// 休息中
			resultStatus.setText("休息中");
			resultStatus.setBackgroundResource(R.drawable.bg_cloud_list_disng);
		} else {
			if (currUser.equals(searchDevice.getUserName())) {
				// 我的
				resultStatus.setText("我的");
				resultStatus.setBackgroundResource(R.drawable.bg_cloud_list_bing);
			} else {
				// 直播中
				resultStatus.setText("直播中");
				resultStatus.setBackgroundResource(R.drawable.bg_cloud_list_ing);
			}
		}
		resultName.setText(searchDevice.getDevice_alive_title());
		resultNum.setText(getStringResouce(R.string.alive_fg_alivenum)
				+ searchDevice.getAlive_num());
		resultAtt.setText(getStringResouce(R.string.alive_fg_attentionNum)
				+ searchDevice.getAttentionNum());
		ImageLoaderUtil.getImageLoader().displayImage(
				searchDevice.getDeviceUrl(), deviceImg, getDefDsiBgOpt());
	}

	private void initToListener() {
		closeResult.setOnClickListener(this);
		deviceImg.setOnClickListener(this);
		searchAction.setOnClickListener(this);
		// Created before any click can start a search, so the callback always has a handler to
		// post to.
		handler = new MyHandler(Looper.myLooper());
	}

	private String getStringResouce(int id) {

		return getResources().getString(id);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.closeResult:
			finish();
			break;
		case R.id.searchAction:
			String numInput = selectAliveNum.getText().toString().trim();
			// A search runs only when the trimmed input differs from the shown number. For
			// example, with 15 shown, " 15 " trims to "15" and nothing happens, while an empty box
			// differs and produces the input-error toast.
			if (!numInput.equals(String.valueOf(searchDevice.getAlive_num()))) {
				if (numInput.equals("")) {
					ToastUtils.showToast(this,
							getStringResouce(R.string.alivenum_input_error),
							Toast.LENGTH_SHORT);
				} else {
					// 执行搜索操作
					doSearchAction(numInput);
				}
			}
			break;
		case R.id.deviceImg:
			// 直播视频
			Intent i = new Intent(this, AliveVideoPlayerActivity.class);
			// The device reaches the player through business data under "aliveDevice". finish()
			// then removes this screen from the back stack.
			HfApplication.getInstance().saveBusinessDate("aliveDevice",
					searchDevice);
			startActivity(i);
			finish();
			break;
		default:
			break;
		}
	}

	/**
	 * Opens the progress dialog, then posts the session id and the typed number, passing the
	 * stored login password to the factory. Each branch of the callback sends one message, and
	 * MyHandler dismisses the dialog for each of the three codes.
	 */
	private void doSearchAction(String numInput) {
		showProDialog();
		Map<String, String> params = new HashMap<String, String>();
		params.put("session_id", (String) HfApplication.getInstance()
				.getBusinessDate("sessionId"));
		params.put("alive_num", numInput);
		HttpInterfaceFactory.getPost(
				"service/service/alivedevice?",
				params,
				(String) HfApplication.getInstance().getBusinessDate("loginPwd"),
				new HttpInterfaceFactory.postCallBack() {
					@Override
					public void responseSuccess(String response) {
						try {
							JSONObject jobject = new JSONObject(response);
							// Code 0 means a device was found, 1044 is routed to the not-found
							// toast, and any other code counts as a failure.
							int code = jobject.getInt("code");
							if (code == 0) {
								// 搜索成功
								JSONObject object = jobject.getJSONObject("data");
								AliveDeviceInfo aliveDevice = new AliveDeviceInfo();
								// An empty "alive_num" becomes 0. A non-numeric value throws and
								// is caught below as a failure; the same handling applies to
								// "attention_num".
								if (!object.getString("alive_num").equals("")){
									aliveDevice.setAlive_num(Integer
											.parseInt(object.getString("alive_num")));
								}else{
									aliveDevice.setAlive_num(0);
								}
								aliveDevice.setAliveStatus(object
										.getString("device_status"));
								aliveDevice.setDevice_alive_intro(object
										.getString("device_alive_intro"));
								aliveDevice.setDevice_alive_title(object
										.getString("device_alive_title"));
								aliveDevice.setDeviceId(object
										.getString("device_id"));
								aliveDevice.setDeviceImg(object
										.getString("device_img"));
								if (!object.getString("attention_num").equals("")){
									aliveDevice.setAttentionNum(Integer.parseInt(object
											.getString("attention_num")));
								}else{
									aliveDevice.setAttentionNum(0);
								}
								aliveDevice.setUserName(object.getString("user_name"));
								aliveDevice.setIsUserAttention(object
										.getString("is_user_attention"));
								aliveDevice.setDeviceUrl(object.getString("device_url"));
								// The field is replaced before the message is sent, so updateData
								// reads the new device when SEARCHSUCC arrives.
								searchDevice = aliveDevice;
								Message m = new Message();
								m.what = SEARCHSUCC;
								SearchResultActivity.this.handler
										.sendMessage(m);
							} else if (code == 1044){
								//没搜索到
								Message m = new Message();
								m.what = NOTFOUND;
								SearchResultActivity.this.handler
										.sendMessage(m);
							} else {
								// 搜索失败
								Message m = new Message();
								m.what = SEARCHFAILURE;
								SearchResultActivity.this.handler
										.sendMessage(m);
							}
						} catch (Exception e) {
							e.printStackTrace();
							Message m = new Message();
							m.what = SEARCHFAILURE;
							SearchResultActivity.this.handler.sendMessage(m);
						}
					}

					@Override
					public void responseError(int errorCode) {
						Message m = new Message();
						m.what = SEARCHFAILURE;
						SearchResultActivity.this.handler.sendMessage(m);
					}
				});
	}

	/**
	 * Inner class, so its cases can reach the activity's views and dialog methods directly.
	 */
	class MyHandler extends Handler {

		private MyHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case SEARCHFAILURE:
				// 搜索失败
				dismissDialog();
				ToastUtils.showToast(SearchResultActivity.this,
						getStringResouce(R.string.alivenum_search_error),
						Toast.LENGTH_SHORT);

				break;
			case SEARCHSUCC:
				// 搜索成功
				dismissDialog();
				// Clearing first has no visible effect on its own, because updateData refills the
				// box with the found device's number.
				selectAliveNum.setText("");
				updateData();

				break;
			case NOTFOUND:
				// 没搜索到
				dismissDialog();
				ToastUtils.showToast(SearchResultActivity.this,
						getStringResouce(R.string.alivenum_num_error),
						Toast.LENGTH_SHORT);
				break;
			default:
				break;
			}
		}

	}

	/**
	 * Uses the same placeholder drawable while loading, for an empty URL and on failure. Images
	 * are cached in memory and on disk and decoded as RGB_565 with integer subsampling to keep
	 * bitmaps small.
	 */
	public DisplayImageOptions getDefDsiBgOpt() {
		return new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.pic)
				.showImageForEmptyUri(R.drawable.pic)
				.showImageOnFail(R.drawable.pic).cacheInMemory(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT).cacheOnDisc(true)
				.build();
	}

	/**
	 * Repeats onCreate's view filling for the current searchDevice, so a change to how a device is
	 * shown must be made in both places.
	 */
	public void updateData() {
		selectAliveNum.setText(searchDevice.getAlive_num() + "");
		selectAliveNum.setSelection(selectAliveNum.getText().toString()
				.length());
		String currUser = HfApplication.getInstance().getPreference("userName");
		if (searchDevice.getAliveStatus().equals("0")) {
			// 休息中
			resultStatus.setText("休息中");
			resultStatus.setBackgroundResource(R.drawable.bg_cloud_list_disng);
		} else {
			if (currUser.equals(searchDevice.getUserName())) {
				// 我的
				resultStatus.setText("我的");
				resultStatus.setBackgroundResource(R.drawable.bg_cloud_list_bing);
			} else {
				// 直播中
				resultStatus.setText("直播中");
				resultStatus.setBackgroundResource(R.drawable.bg_cloud_list_ing);
			}
		}
		resultName.setText(searchDevice.getDevice_alive_title());
		resultNum.setText(getStringResouce(R.string.alive_fg_alivenum)
				+ searchDevice.getAlive_num());
		resultAtt.setText(getStringResouce(R.string.alive_fg_attentionNum)
				+ searchDevice.getAttentionNum());
		ImageLoaderUtil.getImageLoader().displayImage(
				searchDevice.getDeviceUrl(), deviceImg, getDefDsiBgOpt());
	}
}

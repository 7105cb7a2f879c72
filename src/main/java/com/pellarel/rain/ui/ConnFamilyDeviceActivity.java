/*
 * Lets the user accept a device that another account shares, by scanning a code. Tapping the
 * capture row opens CaptureActivity for a result. A scan that splits on ";" into exactly three
 * fields opens a full-screen popup naming the sharer; any other scan shows an error dialog.
 * Accepting posts field 0 to the share endpoint, and on success a second request sends fields 0
 * and 1 to the IP endpoint. Both HTTP callbacks only post message codes to MyHadler, which does
 * all the UI work on the creating looper, and scanResult is the state these steps share.
 */
package com.pellarel.rain.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.pellarel.rain.config.Consts;
import com.pellarel.rain.base.HfApplication;
import com.pellarel.rain.bean.UserInfo;
import com.pellarel.rain.factory.HttpInterfaceFactory;
import com.pellarel.rain.util.ToastUtils;
import com.pellarel.smallraindrops.again.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import roboguice.inject.InjectView;

/**
 * 多人接受分享界面
 */
public class ConnFamilyDeviceActivity extends BaseActivity implements
		View.OnClickListener {
	/**
	 * Message codes handled by MyHadler. Consts' 2114 and 2110 are also sent to it, so any
	 * new code must not reuse those values.
	 */
	private static final int ACCEPTSUCC = 10540;

	/**
	 * Posted when the share endpoint answers with code 1009.
	 */
	private static final int NOTEXIST = 10541;

	/**
	 * Posted when the share endpoint answers with code 1010.
	 */
	private static final int HASBIND = 10542;

	/**
	 * Posted when the IP request answers with code 0; the handler then shows success and finishes
	 * the activity.
	 */
	private static final int SETIPSUCC = 10543;

	@InjectView(R.id.connReturn)
	private ImageView connReturn;

	@InjectView(R.id.tocapture)
	private LinearLayout toCapture;

	/**
	 * Built once in initToListener and reused for every scan, so a second scan refills the same
	 * views.
	 */
	private PopupWindow acceptPop;

	private Button acceptAction;

	/**
	 * This and the next views belong to the popup layout and stay null until showDislog has run.
	 */
	private TextView fromUser;
	
	private TextView acceptTitle;

	private ImageView closePop;

	private UserInfo userInfo = null;

	/**
	 * Raw scan text in the form "field0;field1;field2": field 0 is sent as device_id to both
	 * endpoints, field 1 as device_ip, and field 2 is shown as the sharer. It stays empty until a
	 * scan returns.
	 */
	private String scanResult = "";

	private MyHadler handler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.conn_family_layout);
		userInfo = (UserInfo) HfApplication.getInstance().getBusinessDate(
				"userInfo");
		initToListener();
	}

	/**
	 * 添加监听器
	 */
	private void initToListener() {
		// The popup is built first so fromUser, acceptTitle and the button listeners exist before
		// any scan result arrives; its listeners read acceptPop and handler only when clicked.
		acceptPop = showDislog();
		connReturn.setOnClickListener(this);
		toCapture.setOnClickListener(this);
		// In onCreate this is the main looper, so handleMessage touches views on the UI thread
		// whatever thread the HTTP callbacks use.
		handler = new MyHadler(Looper.myLooper());
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.connReturn:
			ConnFamilyDeviceActivity.this.finish();
			break;
		case R.id.tocapture:
			Intent i = new Intent(ConnFamilyDeviceActivity.this,
					CaptureActivity.class);
			// Request code 1 is the only code matched in onActivityResult.
			startActivityForResult(i, 1);
			break;
		}
	}

	/**
	 * 为选中文本设置颜色
	 */
	private void setTitleColor(int start, int end) {
		// Styles the characters in [start, end) of accept_share_title; the indices only fit the
		// text of the current locale's string.
		SpannableString styledText = new SpannableString(
				getStringResource(R.string.accept_share_title));
		styledText.setSpan(new TextAppearanceSpan(this, R.style.textStyle), start,
				end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		acceptTitle.setText(styledText, TextView.BufferType.SPANNABLE);
	}

	/**
	 * 设置谁邀请你
	 */
	private void setAcceptUser() {
		// Builds prefix + sharer + suffix, then styles from index 4 to length - 4, so only the
		// name is highlighted when each fixed part is 4 characters long. For example, with sharer
		// "Tom" the text is 11 characters and the span covers indices 4 to 7.
		String text = getStringResource(R.string.accept_share_accept_one)
				+ scanResult.split(";")[2]
				+ getStringResource(R.string.accept_share_accept_two);
		System.out.println("长度:" + text.length() + "::" + text);
		SpannableString styledText = new SpannableString(text);
		styledText.setSpan(new TextAppearanceSpan(this, R.style.textStyle), 4,
				text.length() - 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		fromUser.setText(styledText, TextView.BufferType.SPANNABLE);
	}

	/*
	 * 扫码的回调
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 1:
			if (resultCode == Activity.RESULT_OK) {
				scanResult = data.getStringExtra("scan_result");
				// String.split drops trailing empty fields, so "a;b;" gives 2 parts and goes to
				// the error dialog, while "a;b;c" gives 3.
				if (scanResult.split(";").length == 3) {
					// The popup is shown first and its texts are filled right after; the views are
					// already attached, so the updates appear on screen.
					acceptPop.showAtLocation(toCapture, Gravity.CENTER, 0, 0);
					
					// The span indices depend on the language, because the accept_share_title text
					// differs between the Chinese and English resources.
					if (HfApplication.getInstance().isZh()) {
						setTitleColor(4, 8);
					} else {
						setTitleColor(16, 23);
					}
					setAcceptUser();
				} else {
					showErrorDeviceDialog();
				}
			}
			break;
		}
		// Called for every request code, including codes this activity does not handle.
		super.onActivityResult(requestCode, resultCode, data);
	}

	/*
	 * 设备不准确的时候提示
	 */
	private void showErrorDeviceDialog() {
		AlertDialog.Builder build = new AlertDialog.Builder(this);
		build.setMessage(getStringResource(R.string.add_error_nrq));
		build.setTitle(getStringResource(R.string.tip));
		// The dialog is not cancelable, so it closes only through one of its two buttons, and both
		// buttons just dismiss it.
		build.setCancelable(false);
		build.setPositiveButton(getStringResource(R.string.positive),
				new android.content.DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		build.setNegativeButton(getStringResource(R.string.cancle),
				new android.content.DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		build.show();
	}

	/**
	 * 显示dialog
	 */
	private PopupWindow showDislog() {
		View view = LayoutInflater.from(ConnFamilyDeviceActivity.this).inflate(
				R.layout.accept_share_pop, null);
		// MATCH_PARENT in both directions makes the popup cover the whole window.
		PopupWindow pop = new PopupWindow(view, LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		fromUser = (TextView) view.findViewById(R.id.fromUser);
		acceptTitle=(TextView) view.findViewById(R.id.acceptTitle);
		closePop = (ImageView) view.findViewById(R.id.closePop);
		acceptAction = (Button) view.findViewById(R.id.acceptAction);
		closePop.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				acceptPop.dismiss();
			}
		});
		acceptAction.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The progress dialog opened here stays up through both requests. Every handler
				// branch except ACCEPTSUCC dismisses it, and ACCEPTSUCC starts the second request
				// instead.
				acceptPop.dismiss();
				showProDialog();
				submitShareDevice();
			}
		});
		// Focus lets the popup receive key events; the empty BitmapDrawable gives it a background.
		pop.setFocusable(true);
		pop.setBackgroundDrawable(new BitmapDrawable());
		return pop;
	}

	/**
	 * Second step, started only from the ACCEPTSUCC branch. Code 0 maps to SETIPSUCC. A non-zero
	 * code, an unparsable reply or a transport error all map to SYSTEMERROR, whereas the share
	 * step reports a transport error as a timeout.
	 */
	private void setShareIp() {
		Map<String, String> params = new HashMap<String, String>();
		params.put("session_id", (String) HfApplication.getInstance()
				.getBusinessDate("sessionId"));
		params.put("device_id", scanResult.split(";")[0]);
		params.put("device_ip", scanResult.split(";")[1]);
		HttpInterfaceFactory.getPost(
				"service/service/setdeviceip?",
				params,
				(String) HfApplication.getInstance()
						.getBusinessDate("loginPwd"),
				new HttpInterfaceFactory.postCallBack() {

					@Override
					public void responseSuccess(String response) {
						try {
							JSONObject result = new JSONObject(response);
							int code = result.getInt("code");
							if (0 == code) {
								Message m = new Message();
								m.what = SETIPSUCC;
								handler.sendMessage(m);
							} else {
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
						m.what = Consts.SYSTEMERROR;
						handler.sendMessage(m);
					}

				});
	}

	/**
	 * First step after the user taps accept. Code 0 maps to ACCEPTSUCC, 1009 to NOTEXIST and 1010
	 * to HASBIND; any other code or an unparsable reply maps to SYSTEMERROR, and a transport error
	 * maps to CONNECT_TIME_OUT.
	 */
	protected void submitShareDevice() {
		Map<String, String> params = new HashMap<String, String>();
		params.put("session_id", (String) HfApplication.getInstance()
				.getBusinessDate("sessionId"));
		params.put("device_id", scanResult.split(";")[0]);
		HttpInterfaceFactory.getPost(
				"service/service/sharedevice?",
				params,
				(String) HfApplication.getInstance()
						.getBusinessDate("loginPwd"),
				new HttpInterfaceFactory.postCallBack() {

					@Override
					public void responseSuccess(String response) {
						try {
							JSONObject result = new JSONObject(response);
							int code = result.getInt("code");
							if (0 == code) {
								Message m = new Message();
								m.what = ACCEPTSUCC;
								handler.sendMessage(m);
							} else if (1009 == code) {
								Message m = new Message();
								m.what = NOTEXIST;
								handler.sendMessage(m);
							} else if (1010 == code) {
								Message m = new Message();
								m.what = HASBIND;
								handler.sendMessage(m);
							} else {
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

	/**
	 * Inner (non-static) class, so each branch can reach the activity's views, dialogs and
	 * finish().
	 */
	class MyHadler extends Handler {
		private MyHadler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case ACCEPTSUCC:
				// Chains straight into the IP request, keeping the progress dialog visible.
				setShareIp();
				break;
			case NOTEXIST:
				dismissDialog();
				ToastUtils.showToast(
						ConnFamilyDeviceActivity.this,
						getStringResource(R.string.accept_share_notexist),
						Toast.LENGTH_SHORT);
				break;
			case HASBIND:
				dismissDialog();
				ToastUtils.showToast(
						ConnFamilyDeviceActivity.this,
						getStringResource(R.string.accept_share_hasbind),
						Toast.LENGTH_SHORT);
				break;
			case SETIPSUCC:
				dismissDialog();
				ToastUtils.showToast(
						ConnFamilyDeviceActivity.this,
						getStringResource(R.string.accept_share_success),
						Toast.LENGTH_SHORT);
				// Stores "refresh" = true in the application's business data before the activity
				// closes.
				HfApplication.getInstance().saveBusinessDate("refresh", true);
				ConnFamilyDeviceActivity.this.finish();
				break;
			case Consts.SYSTEMERROR:
				dismissDialog();
				ToastUtils.showToast(
						ConnFamilyDeviceActivity.this,
						getStringResource(R.string.loading_system_error),
						Toast.LENGTH_SHORT);
				break;
			case Consts.CONNECT_TIME_OUT:
				dismissDialog();
				ToastUtils.showToast(
						ConnFamilyDeviceActivity.this,
						getStringResource(R.string.step_set_bind_timeout),
						Toast.LENGTH_SHORT);
				break;
			}
		}
	}

	/**
	 * Resolves a string resource through this activity's resources.
	 */
	private String getStringResource(int id) {
		return ConnFamilyDeviceActivity.this.getResources().getString(id);
	}

}

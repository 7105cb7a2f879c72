/*
 * Login screen: it pre-fills the stored user name and restores the password visibility choice. It
 * checks that both fields are non-empty, then posts the user name, the MD5 of the password and the
 * device id to the login endpoint. The HTTP callback turns the JSON code into a message for
 * MyHandler, which dismisses the progress dialog, shows a toast and, on success, opens
 * HomeFragmentActivity. On success it also stores the session id, hashed password, user name, user
 * id and token, and HomeFragmentActivity later reads userName and tokenId. The register and
 * forgot-password screens are started with request code 1; an OK result from either fills the user
 * name field.
 */
package com.pellarel.rain.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.InputType;
import android.text.Selection;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.pellarel.rain.config.Consts;
import com.pellarel.rain.base.HfApplication;
import com.pellarel.rain.factory.HttpInterfaceFactory;
import com.pellarel.rain.util.MD5Util;
import com.pellarel.rain.util.ToastUtils;
import com.pellarel.smallraindrops.again.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import roboguice.inject.InjectView;

public class LoginActivity extends BaseActivity implements View.OnClickListener {
	@InjectView(R.id.userName)
	private EditText userNameEdt;// 用户名
	@InjectView(R.id.password)
	private EditText passwordEdt;// 密码
	@InjectView(R.id.loginAction)
	private Button loginAction;// 登录
	/**
	 * Built on the main looper in initToListener; HTTP callbacks post here so the dialog and
	 * toasts are handled on that looper.
	 */
	private MyHandler handler;
	@InjectView(R.id.registerAction)
	private Button registerAction;// 注册
	@InjectView(R.id.login_forget_ly)
	private LinearLayout login_forget_ly;// 忘记密码
	@InjectView(R.id.showPwd)
	private ImageView showPwd;// 显示/隐藏密码

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_layout);
		initToListener();

		// Pre-fills only when a non-null, non-empty user name was saved by an earlier login.
		if (HfApplication.getInstance().getPreference("userName") != null && !HfApplication.getInstance().getPreference("userName").equals("")) {
			userNameEdt.setText(HfApplication.getInstance().getPreference("userName"));
		}
		// The icon shows the opposite action: the hide icon while the text is visible, the show
		// icon while it is masked.
		if (HfApplication.getInstance().getBooleanPreference("showUserPwd")) {
			passwordEdt.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
			showPwd.setImageResource(R.drawable.ico_login_password_hide);
		} else {
			passwordEdt.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			showPwd.setImageResource(R.drawable.ico_login_password_show);
		}
	}

	private void initToListener() {
		showPwd.setOnClickListener(this);
		loginAction.setOnClickListener(this);
		handler = new MyHandler(Looper.myLooper());
		registerAction.setOnClickListener(this);
		login_forget_ly.setOnClickListener(this);
	}

	class MyHandler extends Handler {

		private MyHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// Used for every failure not mapped to a specific message: unknown codes, JSON errors
			// and transport errors.
			case Consts.CONNECT_TIME_OUT:
				dismissDialog();
				ToastUtils.showToast(LoginActivity.this, getStringResource(R.string.step_set_bind_timeout), Toast.LENGTH_SHORT);
				break;
			case Consts.LOGINSUCCESS: // 登录成功
				dismissDialog();
				ToastUtils.showToast(LoginActivity.this, getStringResource(R.string.login_action_login_succ), Toast.LENGTH_SHORT);
				Intent i = new Intent(LoginActivity.this, HomeFragmentActivity.class);
				startActivity(i);
				// Finishing here means back from the home screen does not return to login.
				finish();
				break;
			case Consts.USERERROR: // 用户名或密码错误
				dismissDialog();
				ToastUtils.showToast(LoginActivity.this, getStringResource(R.string.login_action_usererror), Toast.LENGTH_SHORT);
				break;
			case Consts.THREEERROR: // 密码问题，已经错误3次
				dismissDialog();
				ToastUtils.showToast(LoginActivity.this, getStringResource(R.string.login_action_thirdtimes), Toast.LENGTH_SHORT);
				break;
			default:
				break;
			}
		}
	}

	private String getDeviceId_2() {
		TelephonyManager TelephonyMgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return TelephonyMgr.getDeviceId();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.showPwd:
			// 1.显示密码，2.隐藏密码
			if (HfApplication.getInstance().getBooleanPreference("showUserPwd")) {
				HfApplication.getInstance().saveBooleanPreference("showUserPwd", false);
				passwordEdt.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				showPwd.setImageResource(R.drawable.ico_login_password_show);
				passwordEdt.invalidate();
				Editable etable = passwordEdt.getText();
				Selection.setSelection(etable, etable.length());
			} else {
				HfApplication.getInstance().saveBooleanPreference("showUserPwd", true);
				passwordEdt.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
				showPwd.setImageResource(R.drawable.ico_login_password_hide);
				passwordEdt.invalidate();
				Editable etable = passwordEdt.getText();
				Selection.setSelection(etable, etable.length());
			}
			break;
		case R.id.loginAction:
			// Both values are trimmed, so whitespace-only input becomes empty and is rejected by
			// checkInput.
			final String user = userNameEdt.getText().toString().trim();
			final String pwd = passwordEdt.getText().toString().trim();
			if (checkInput(user, pwd)) {
				// Every handled result message dismisses this dialog.
				showProDialog();
				postLoginDate(user, pwd);
			}
			break;
		case R.id.registerAction:
			Intent i = new Intent(this, RegisterActivity.class);
			// Register and forgot-password share request code 1, so onActivityResult treats their
			// results the same way.
			startActivityForResult(i, 1);
			break;
		case R.id.login_forget_ly:
			Intent forget_action = new Intent(LoginActivity.this, ForgetPasswordActivity.class);
			startActivityForResult(forget_action, 1);
			break;
		default:
			break;
		}
	}

	private void postLoginDate(final String user, final String pwd) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("user_name", user);
		// Only the MD5 of the password is sent; the same hash is also passed as getPost's third
		// argument.
		params.put("pwd", MD5Util.getMD5Encoding(pwd));
		params.put("device_imie", getDeviceId_2());

		HttpInterfaceFactory.getPost("service/login/phonelogin?", params, MD5Util.getMD5Encoding(pwd), new HttpInterfaceFactory.postCallBack() {
			@Override
			public void responseSuccess(String response) {
				try {
					JSONObject object = new JSONObject(response);
					int code = object.getInt("code");
					// On code 0 the success message is posted, then the session id and hashed
					// password go into both preferences and business data, and the name, id and
					// token into preferences.
					if (code == 0) {
						JSONObject data = object.getJSONObject("data");
						Message m = new Message();
						m.what = Consts.LOGINSUCCESS;
						handler.sendMessage(m);
						HfApplication.getInstance().savePreference("sessionId", data.getString("session_id"));
						HfApplication.getInstance().saveBusinessDate("sessionId", data.getString("session_id"));
						HfApplication.getInstance().savePreference("loginPwd", MD5Util.getMD5Encoding(pwd));
						HfApplication.getInstance().saveBusinessDate("loginPwd", MD5Util.getMD5Encoding(pwd));
						HfApplication.getInstance().savePreference("userName", user);
						HfApplication.getInstance().savePreference("userId", data.getString("user_id"));
						HfApplication.getInstance().savePreference("tokenId", data.getString("android_token"));
					} else if (code == 1005) {
						Message m = new Message();
						m.what = Consts.USERERROR;
						handler.sendMessage(m);
					} else if (code == 1004) {
						Message m = new Message();
						m.what = Consts.THREEERROR;
						handler.sendMessage(m);
					} else {
						Message m = new Message();
						m.what = Consts.CONNECT_TIME_OUT;
						handler.sendMessage(m);
					}
				} catch (Exception e) {
					// If a field such as user_id is missing after the success message was already
					// sent, this also posts CONNECT_TIME_OUT, so both messages reach the handler.
					e.printStackTrace();
					Message m = new Message();
					m.what = Consts.CONNECT_TIME_OUT;
					handler.sendMessage(m);
				}

			}

			@Override
			public void responseError(int errorCode) {
				// The error code is not used; every transport error shows the same timeout toast.
				Message m = new Message();
				m.what = Consts.CONNECT_TIME_OUT;
				handler.sendMessage(m);

			}
		});
	}

	/**
	 * 检查输入
	 */
	private boolean checkInput(String user, String pwd) {
		boolean b = false;
		// Shows the input-error toast and returns false when either field is empty; otherwise it
		// returns true.
		if (user.equals("") || pwd.equals("")) {
			ToastUtils.showToast(LoginActivity.this, getStringResource(R.string.login_action_input_error), Toast.LENGTH_SHORT);
		} else {
			b = true;
		}
		return b;
	}

	private String getStringResource(int id) {
		return getResources().getString(id);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		System.out.println("activity result requestCode:" + requestCode + " resultCode " + resultCode);
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 1: // 新页面之间
			// Cancelled or other results are ignored; on RESULT_OK the returned "registerUser"
			// extra replaces the user name field.
			if (resultCode == RESULT_OK) {
				String result = data.getStringExtra("registerUser");
				System.out.println("registerUser:" + result);
				userNameEdt.setText(result);
			}
			break;
		}
	}
}

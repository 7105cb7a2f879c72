/*
 * Changes the login password. checkInput validates three fields locally. submitNewPassword then
 * posts the stored "loginPwd" value as old_pwd, along with the session id and an MD5 digest of the
 * new password. Reply codes become handler messages. MyHandler, on the UI thread, closes the
 * progress dialog and toasts the outcome. On success it clears the stored session id, closes every
 * registered activity and opens LoginActivity, so the user signs in again with the new password.
 */
package com.pellarel.rain.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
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

public class ChangePasswordActivity extends BaseActivity implements View.OnClickListener {
	@InjectView(R.id.changePwdBack)
	private ImageView changePwdBack;
	@InjectView(R.id.changePwdSubmit)
	private TextView changePwdText;
	@InjectView(R.id.orginPwdEdt)
	private EditText orginEdt;
	@InjectView(R.id.newPwdEdt)
	private EditText newPwd;
	@InjectView(R.id.newPwdaginEdt)
	private EditText newPwdAgain;
	private MyHandler handler;
	/**
	 * Screen-local message code for reply code 1021. It must differ from the Consts codes used in
	 * the same switch.
	 */
	private static final int ORGINERROR = 2434;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.change_pwd_layout);
		initToListener();
	}

	private void initToListener() {
		changePwdBack.setOnClickListener(this);
		changePwdText.setOnClickListener(this);
		// Created on the UI thread, so server replies are handled there.
		handler = new MyHandler(Looper.myLooper());
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.changePwdBack:
			finish();
			break;
		case R.id.changePwdSubmit:
			// Validation failures show a toast and return false; the dialog and request start only
			// when every check passes.
			if (checkInput()) {
				showProDialog();
				submitNewPassword();
			}
			break;
		default:
			break;
		}
	}

	@SuppressWarnings("static-access")
	private void submitNewPassword() {
		Map<String, String> params = new HashMap<String, String>();

		// The stored business value is sent as is, while new_pwd below is hashed here.
		params.put("old_pwd", (String) HfApplication.getInstance().getBusinessDate("loginPwd"));
		params.put("session_id", (String) HfApplication.getInstance().getBusinessDate("sessionId"));
		params.put("new_pwd", MD5Util.getMD5Encoding(newPwd.getText().toString().trim()));
		String url = "service/service/resetpassword?";
		HttpInterfaceFactory.getPost(url, params, (String) HfApplication.getInstance().getBusinessDate("loginPwd"), new HttpInterfaceFactory.postCallBack() {

			@Override
			public void responseSuccess(String response) {
				try {
					JSONObject object = new JSONObject(response);
					int code = object.getInt("code");
					// 0 is success and 1021 gets the original-password message; every other code,
					// and any parse error, falls to the system-error toast.
					if (code == 0) {
						Message m = new Message();
						m.what = Consts.RESPONSESUCC;
						handler.sendMessage(m);
					} else if (code == 1021) {
						Message m = new Message();
						m.what = ChangePasswordActivity.ORGINERROR;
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
				// All transport failures are shown as a timeout.
				Message m = new Message();
				m.what = Consts.CONNECT_TIME_OUT;
				handler.sendMessage(m);
			}
		});

	}

	/**
	 * Checks run in a fixed order, and only the first failing check produces a toast. The order
	 * is: original empty; MD5 of the original not equal to the stored "loginPwd" preference; both
	 * new fields empty; new fields differing; new equal to original. Otherwise it returns true.
	 */
	private boolean checkInput() {
		boolean flag = false;
		String orgin = orginEdt.getText().toString().trim();
		String newPassword = newPwd.getText().toString().trim();
		String newPasswordAgain = newPwdAgain.getText().toString().trim();
		if (orgin.equals("")) {
			ToastUtils.showToast(ChangePasswordActivity.this, getStringResource(R.string.changepwd_input_orginnull), Toast.LENGTH_SHORT);
			orginEdt.requestFocus();
		} else if (!MD5Util.getMD5Encoding(orgin).equals(HfApplication.getInstance().getPreference("loginPwd"))) {
			ToastUtils.showToast(ChangePasswordActivity.this, getStringResource(R.string.changepwd_input_orgin_is_fail), Toast.LENGTH_SHORT);
			orginEdt.requestFocus();
		} else if (newPassword.equals("") && newPasswordAgain.equals("")) {
			ToastUtils.showToast(ChangePasswordActivity.this, getStringResource(R.string.changepwd_input_newnull), Toast.LENGTH_SHORT);
		} else if (!newPassword.equals(newPasswordAgain)) {
			ToastUtils.showToast(ChangePasswordActivity.this, getStringResource(R.string.changepwd_input_increect), Toast.LENGTH_SHORT);
		} else if (orgin.equals(newPassword)) {
			ToastUtils.showToast(ChangePasswordActivity.this, getStringResource(R.string.pwd_no_change), Toast.LENGTH_SHORT);
		} else {
			flag = true;
		}
		return flag;
	}

	private String getStringResource(int id) {
		return getResources().getString(id);
	}

	class MyHandler extends Handler {
		private MyHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// 2110: timeout, 2111: success, 2114: server error
			switch (msg.what) {
			case Consts.CONNECT_TIME_OUT:
				dismissDialog();
				ToastUtils.showToast(ChangePasswordActivity.this, getStringResource(R.string.step_set_bind_timeout), Toast.LENGTH_SHORT);
				break;
			case Consts.RESPONSESUCC:
				dismissDialog();
				ToastUtils.showToast(ChangePasswordActivity.this, getStringResource(R.string.changepwd_input_success), Toast.LENGTH_SHORT);

				// Clearing the session id before closeAllActivity and the LoginActivity launch
				// makes the old session unusable after the password change.
				HfApplication.getInstance().savePreference("sessionId", "");
				HfApplication.getInstance().closeAllActivity();
				Intent i = new Intent(ChangePasswordActivity.this, LoginActivity.class);
				startActivity(i);
				break;
			case ChangePasswordActivity.ORGINERROR:
				dismissDialog();
				ToastUtils.showToast(ChangePasswordActivity.this, getStringResource(R.string.changepwd_input_orginerror), Toast.LENGTH_SHORT);
				break;
			case Consts.SYSTEMERROR:
				dismissDialog();
				ToastUtils.showToast(ChangePasswordActivity.this, getStringResource(R.string.loading_system_error), Toast.LENGTH_SHORT);
				break;
			default:
				break;
			}
		}

	}

}

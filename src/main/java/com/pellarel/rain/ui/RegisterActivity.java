/*
 * Runs the account registration screen, where the user enters an email address, password twice and
 * a captcha. The refresh button asks the server to send a code to the typed address; on success a
 * one-second countdown relabels and disables that button until it expires. The register button
 * validates the fields, posts the user name, MD5-hashed password and captcha, and on success
 * returns the user name to the caller. HTTP callbacks never touch views: they post message codes
 * to MyHandler, which updates the UI on the looper it was built with. The fields email, timeNotifi
 * and timeNum are shared between click handlers, the countdown thread and the handler.
 */
package com.pellarel.rain.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.pellarel.rain.config.Consts;
import com.pellarel.rain.factory.HttpInterfaceFactory;
import com.pellarel.rain.util.MD5Util;
import com.pellarel.rain.util.ToastUtils;
import com.pellarel.smallraindrops.again.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import roboguice.inject.InjectView;

public class RegisterActivity extends BaseActivity implements View.OnClickListener{
	
	@InjectView(R.id.userInput) private EditText userInput;
	@InjectView(R.id.pwdInput) private EditText pwdInput;
	@InjectView(R.id.pwdInputAgin) private EditText pwdInputAgin;
	@InjectView(R.id.aphaInput) private EditText aphaInput;
	@InjectView(R.id.refresh) private Button refresh;
	@InjectView(R.id.registerAction) private Button register;
	
	/**
	 * Address the code was last requested for; an empty value means none, so registration falls
	 * back to the typed user name. Every failure case clears it.
	 */
	private String email = "";
	private static final int LOADIMAGESUCCESS = 0x615;
	private static final int SENDEMAIL = 0x727;
	private static final int SENDFAILURE = 0x728;
	private static final int CAPTACHERROR = 0x616;
	private static final int USERHASADD = 0x481;
	private static final int TIMECHANGE = 0x743;
	
	private MyHandler handler;
	/**
	 * Keeps the countdown thread looping; it is cleared when the countdown ends, on register, and
	 * on back press.
	 */
	private boolean timeNotifi = true;
	/**
	 * Seconds left on the resend countdown, reset to 60 each time a code is sent.
	 */
	private int timeNum = 60;
	private Bitmap bitmap;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register_layout);
		initWedget();
		// Refresh can only be pressed while the user field has text; afterTextChanged runs last,
		// so its check on the final text is the one that stays.
		userInput.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				if(s.length()>0){
					refresh.setEnabled(true);
				}else{
					refresh.setEnabled(false);
				}
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				if(s.length()>0){
					refresh.setEnabled(true);
				}else{
					refresh.setEnabled(false);
				}
			}
		});
	}
	
	private void initWedget(){
		// Built on the looper of the thread running onCreate, so every message is handled there,
		// and views may be changed in handleMessage.
		handler = new MyHandler(Looper.myLooper());
		refresh.setOnClickListener(this);
		register.setOnClickListener(this);
	}
	
	@Override
	public void onBackPressed() {
		timeNotifi = false;
		super.onBackPressed();
	}
	
	private void submitRegisterUser(String userName,String pwd,String capch){
		showProDialog();
		Map<String,String> params = new HashMap<String,String>();
		params.put("captcha", capch);
		params.put("user_name", userName);
		// Only the MD5 hash of the password is sent, never the plain text.
		params.put("pwd", MD5Util.getMD5Encoding(pwd));
		HttpInterfaceFactory.getPostUnDecrypt("service/login/androidsignupadd?", params, new HttpInterfaceFactory.postCallBack() {
			
			@Override
			public void responseSuccess(String response) {
				try {
					JSONObject obj = new JSONObject(response);
					int code = obj.getInt("code");
					if(code==0){
						//register success
						Message m = new Message();
						m.what = Consts.RESPONSESUCC;
						handler.sendMessage(m);
					}else if(code==1001){
						Message m = new Message();
						m.what = CAPTACHERROR;
						handler.sendMessage(m);
					}else if(code==1002){
						Message m = new Message();
						m.what = USERHASADD;
						handler.sendMessage(m);
					}else if(code==1015){
						Message m = new Message();
						m.what = CAPTACHERROR;
						handler.sendMessage(m);
					}else{
						//system error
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
				//request timeout
				Message m = new Message();
				m.what = Consts.CONNECT_TIME_OUT;
				handler.sendMessage(m);
			}
		});
	}
	
	private void sentAphca(String email){
		Map<String,String> params = new HashMap<String,String>();
		params.put("email",email);
		HttpInterfaceFactory.getPostUnDecrypt("service/login/checkregemail?", params, new HttpInterfaceFactory.postCallBack() {
			@Override
			public void responseSuccess(String response) {
				try {
					JSONObject obj = new JSONObject(response);
					int code = obj.getInt("code");
					if(code==0){
						Message m = new Message();
						m.what = SENDEMAIL;
						handler.sendMessage(m);
					}else if(code==1003){
						Message m = new Message();
						m.what = USERHASADD;
						handler.sendMessage(m);
					}else{
						Message m = new Message();
						m.what = SENDFAILURE;
						handler.sendMessage(m);
					}
				} catch (Exception e) {
					e.printStackTrace();
					Message m = new Message();
					m.what = SENDFAILURE;
					handler.sendMessage(m);
				}
			}
			@Override
			public void responseError(int errorCode) {
				Message m = new Message();
				m.what = SENDFAILURE;
				handler.sendMessage(m);
			}
		});
		
	}
	
	class MyHandler extends Handler{
		private MyHandler(Looper loop) {
			super(loop);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case SENDEMAIL:
				dismissDialog();
				timeNotifi = true;
				timeNum = 60;
				refresh.setEnabled(false);
				// The loop checks the flag, then posts a tick and sleeps one second, so the first
				// tick arrives at once.
				new Thread(new Runnable() {
					@Override
					public void run() {
						while(timeNotifi){
							Message m = new Message();
							m.what = TIMECHANGE;
							handler.sendMessage(m);
							try {
								Thread.sleep(1000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}
				}).start();
				break;
			case SENDFAILURE:
				dismissDialog();
				ToastUtils.showToast(RegisterActivity.this, getStringResouce(R.string.email_send_failure), Toast.LENGTH_SHORT);
				break;
			case TIMECHANGE:
				// Starting from 60, the label shows 59 down to 2. The tick that brings timeNum to
				// 1 stops the thread, restores the resend text and enables the button again.
				timeNum--;
				if(timeNum<=1){
					timeNotifi = false;
					refresh.setText(getStringResouce(R.string.send_email_again));
					refresh.setEnabled(true);
				}else{
					refresh.setText(String.valueOf(timeNum));
				}
				break;
			case CAPTACHERROR:
				email = "";
				dismissDialog();
				ToastUtils.showToast(RegisterActivity.this, getStringResouce(R.string.register_error_capch), Toast.LENGTH_SHORT);
				break;
			case USERHASADD:
				email = "";
				dismissDialog();
				ToastUtils.showToast(RegisterActivity.this, getStringResouce(R.string.register_user_has_add), Toast.LENGTH_SHORT);
				break;
			case Consts.RESPONSESUCC:
				dismissDialog();
				ToastUtils.showToast(RegisterActivity.this, getStringResouce(R.string.register_user_succ), Toast.LENGTH_SHORT);
				Intent intent = new Intent();
				// The trimmed user field is handed back to the caller under "registerUser".
				intent.putExtra("registerUser", userInput.getText().toString().trim());   
				setResult(RESULT_OK, intent);
				finish();
				break;
			case Consts.CONNECT_TIME_OUT:
				email = "";
				dismissDialog();
				ToastUtils.showToast(RegisterActivity.this, getStringResouce(R.string.step_set_bind_timeout), Toast.LENGTH_SHORT);
				break;
			case Consts.SYSTEMERROR:
				email = "";
				dismissDialog();
				ToastUtils.showToast(RegisterActivity.this, getStringResouce(R.string.loading_system_error), Toast.LENGTH_SHORT);
				break;
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.registerAction:
			String inputUser = userInput.getText().toString().trim();
			String inputPwd = pwdInput.getText().toString().trim();
			String inputPwdAgin = pwdInputAgin.getText().toString().trim();
			String caphca = aphaInput.getText().toString().trim();
			String userTempString = "";
			// Once a code has been sent, the address it went to is registered, even if the user
			// field was edited afterwards.
			userTempString = email.equals("")? inputUser : email;
			if(!checkInout(userTempString, inputPwd, inputPwdAgin, caphca))return;
			// Stops any running countdown and restores the refresh label before the request
			// starts.
			timeNotifi = false;
			refresh.setText(getStringResouce(R.string.register_apha_refresh));
			refresh.setEnabled(true);
			showProDialog();
			submitRegisterUser(userTempString, inputPwd, caphca);
			break;
		case R.id.refresh:
			email = userInput.getText().toString().trim();
			if(!checkEmail(email))return;
			showProDialog();
			sentAphca(email);
			break;
		}
	}
	
	private String getStringResouce(int id){
		return getResources().getString(id);
	}
	
	private boolean checkEmail(String inputUser){
		if(!inputUser.equals("") && inputUser.matches("^([a-zA-Z0-9_\\-\\.]+)@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.)|(([a-zA-Z0-9\\-]+\\.)+))([a-zA-Z]{2,4}|[0-9]{1,3})(\\]?)$")){
			return true;
		}else{
			ToastUtils.showToast(this, getStringResouce(R.string.register_user_tonull), Toast.LENGTH_SHORT);
		}
		return false;
	}
	
	private boolean checkInout(String inputUser,String inputPwd,String inputPwdAgin,String caphca){
		if(!checkEmail(inputUser)) return false;
		
		// The empty-password toast only appears when both fields are empty. If exactly one is
		// filled, for example "abc" and "", the mismatch toast appears instead.
		if(inputPwd.equals("")&&inputPwdAgin.equals("")){
			ToastUtils.showToast(this, getStringResouce(R.string.register_user_pwdtonull), Toast.LENGTH_SHORT);
			return false;
		}else if(!inputPwd.equals(inputPwdAgin)){
			ToastUtils.showToast(this, getStringResouce(R.string.register_user_againerror), Toast.LENGTH_SHORT);
			return false;
		}
		
		if(caphca.equals("")){
			ToastUtils.showToast(this, getStringResouce(R.string.register_user_apha), Toast.LENGTH_SHORT);
			return false;
		}
		return true;
	}
}

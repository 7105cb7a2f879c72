/*
 * Edits the user's nickname. The field is prefilled from the "nickName" intent extra. A non-empty
 * trimmed value is URL-encoded and posted to the setuserinfo endpoint with the session id. When
 * the JSON reply has code 0, its "data" object is copied into a new UserInfo stored under
 * "userInfo". MyHandler, on the UI thread, then closes the progress dialog and toasts success,
 * failure or timeout. Only success closes the screen.
 */
package com.pellarel.rain.ui;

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
import com.pellarel.rain.bean.UserInfo;
import com.pellarel.rain.factory.HttpInterfaceFactory;
import com.pellarel.rain.util.ToastUtils;
import com.pellarel.smallraindrops.again.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import roboguice.inject.InjectView;

public class ChangeNicknameActivity extends BaseActivity implements View.OnClickListener {
	@InjectView(R.id.changeNickBack)
	private ImageView changeBack;
	@InjectView(R.id.nickNameEdt)
	private EditText changeEdt;
	@InjectView(R.id.nickNameSubmit)
	private TextView nickNameSubmit;
	private MyHandler handler;
	/**
	 * Screen-local message code for any failed update. It is checked in the switch together with
	 * the Consts codes, so it must not equal any of them.
	 */
	private static final int MODIFYFAILUE = 2444;
	private String nickName = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.change_nickname_layout);
		nickName = this.getIntent().getStringExtra("nickName");
		initToListener();
		changeEdt.setText(nickName);
		changeEdt.setSelection(changeEdt.getText().length());

	}

	@Override
	protected void onStart() {
		super.onStart();

	}

	private void initToListener() {
		changeBack.setOnClickListener(this);
		nickNameSubmit.setOnClickListener(this);
		// Bound to the UI thread's looper, so responses reach handleMessage on the UI thread.
		handler = new MyHandler(Looper.myLooper());
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.changeNickBack:
			finish();
			break;
		case R.id.nickNameSubmit:
			String nick = changeEdt.getText().toString().trim();
			// A blank or whitespace-only nickname is rejected before the dialog is shown, so no
			// request starts.
			if (nick.equals("")) {
				ToastUtils.showToast(this, getStringResource(R.string.modify_input_error), Toast.LENGTH_SHORT);
				return;
			}
			showProDialog();
			submitNickName();
			break;
		default:
			break;
		}
	}

	private String getStringResource(int id) {
		return getResources().getString(id);
	}

	@SuppressWarnings("static-access")
	private void submitNickName() {
		Map<String, String> params = new HashMap<String, String>();
		params.put("session_id", (String) HfApplication.getInstance().getBusinessDate("sessionId"));
		try {
			// The text is trimmed before encoding, matching the check in onClick. For example, "
			// Ann " is sent as "Ann".
			String name = URLEncoder.encode(changeEdt.getText().toString().trim(),"utf-8");
			params.put("nickname", name);
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		System.out.println("nickname change =========" + changeEdt.getText().toString().trim());
		HttpInterfaceFactory.getPost("service/service/setuserinfo?", params, (String) HfApplication.getInstance().getBusinessDate("loginPwd"), new HttpInterfaceFactory.postCallBack() {

			@Override
			public void responseSuccess(String response) {
				
				try {
					
					JSONObject object = new JSONObject(response);
					System.out.println("nickname change =========" + object.toString());
					int code = object.getInt("code");
					// The server's new values are stored before the success message is sent, so
					// the stored user data is already updated when the screen finishes.
					if (code == 0) {
						JSONObject ob = object.getJSONObject("data");
						UserInfo user = new UserInfo();
						// Missing "nickname", "user_img" or "user_name" keys make getString throw.
						// That exception is caught below and reported as a failure even though the
						// code was 0.
						user.setNickName(ob.getString("nickname"));
						user.setUserIcon(ob.getString("user_img"));
						user.setUserName(ob.getString("user_name"));
						HfApplication.getInstance().saveBusinessDate("userInfo", user);
						Message m = new Message();
						m.what = Consts.RESPONSESUCC;
						handler.sendMessage(m);
					}  else {
						Message m = new Message();
						m.what = ChangeNicknameActivity.MODIFYFAILUE;
						handler.sendMessage(m);
					}

				} catch (Exception e) {
					e.printStackTrace();
					Message m = new Message();
					m.what = ChangeNicknameActivity.MODIFYFAILUE;
					handler.sendMessage(m);
				}
			}

			@Override
			public void responseError(int errorCode) {
				// Any transport error is shown as a timeout, whatever errorCode holds.
				Message m = new Message();
				m.what = Consts.CONNECT_TIME_OUT;
				handler.sendMessage(m);
			}
		});
	}

	class MyHandler extends Handler {
		private MyHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// 2110: timeout, 2111: success
			switch (msg.what) {
			case Consts.CONNECT_TIME_OUT:
				dismissDialog();
				ToastUtils.showToast(ChangeNicknameActivity.this, getStringResource(R.string.step_set_bind_timeout), Toast.LENGTH_SHORT);
				break;
			case Consts.RESPONSESUCC:
				dismissDialog();
				ToastUtils.showToast(ChangeNicknameActivity.this, getStringResource(R.string.modify_change_succ), Toast.LENGTH_SHORT);
				ChangeNicknameActivity.this.finish();
				break;
			// Failure leaves the screen open with the text still in place, so the user can try
			// again.
			case ChangeNicknameActivity.MODIFYFAILUE:
				dismissDialog();
				ToastUtils.showToast(ChangeNicknameActivity.this, getStringResource(R.string.modify_seterror), Toast.LENGTH_SHORT);
				break;
			default:
				break;
			}
		}
	}

}

/*
 * Collects feedback text and an optional contact, shows a live character count, and posts both to
 * the feedback endpoint with the stored session id and login password. The submit button checks
 * that the trimmed feedback is not empty before any request is made. The response callback posts
 * one of two codes to a handler on the main looper, which dismisses the progress dialog and shows
 * a toast. Only a success closes the screen, and a nonzero code, a parse error and a transport
 * error all lead to the same error message.
 */
package com.pellarel.rain.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.pellarel.rain.base.HfApplication;
import com.pellarel.rain.factory.HttpInterfaceFactory;
import com.pellarel.rain.util.ToastUtils;
import com.pellarel.smallraindrops.again.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import roboguice.inject.InjectView;

public class OpinionActivity extends BaseActivity implements View.OnClickListener{

	@InjectView(R.id.opinionReturn)
	private ImageView opinionReturn;
	@InjectView(R.id.opinionContent)
	private EditText opinionContent;
	@InjectView(R.id.opinionSubmit)
	private Button  opinionButton;
	@InjectView(R.id.titleInput)
	private EditText numInput;
	@InjectView(R.id.inputNum)
	private TextView inputNum;
	/**
	 * These two codes only need to differ from each other, because MyHandler dispatches on
	 * msg.what alone.
	 */
	private static final int SUBMITERROR = 0x734;
	private static final int SUBMITSUCCESS = 0x735;
	private MyHandler handler;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.opinion_activity_layout);
		initToListener();
		opinionContent.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				System.out.println("test size is " + s.toString().length());
				// Counts the untrimmed text, so "ab " shows "3/300". The 300 is only displayed
				// here; this listener does not block longer input.
				inputNum.setText(s.toString().length() + "/300");
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}
	
	private void initToListener(){
		opinionReturn.setOnClickListener(this);
		opinionButton.setOnClickListener(this);
		// Created here so it exists before the first submit can send a message to it.
		handler = new MyHandler(Looper.myLooper());
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.opinionReturn:
			finish();
			break;
		case R.id.opinionSubmit:
			// The contact may be empty and is sent as entered.
			String contact = numInput.getText().toString().trim();
			String opinion = opinionContent.getText().toString().trim();
			// The text is trimmed first, so input made only of whitespace is rejected without a
			// request.
			if(opinion.equals("")){
				ToastUtils.showToast(this, getResources().getString(R.string.opinion_not_tonull), Toast.LENGTH_SHORT);
			}else{
				submitOpinion(contact,opinion);
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * Shows the progress dialog; every callback path then sends exactly one message, and that
	 * message dismisses the dialog.
	 */
	private void submitOpinion(String contact,String opinion){
		showProDialog();
		Map<String, String> params = new HashMap<String,String>();
		params.put("pf", "Android");
		params.put("contact", contact);
		try {
			// Only the feedback text is URL-encoded here; the contact and session id are passed to
			// the factory unchanged. If the encoding threw, "str" would be left out.
			params.put("str", URLEncoder.encode(opinion,"UTF-8"));
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		params.put("session_id",  (String)HfApplication.getInstance().getBusinessDate("sessionId"));
		HttpInterfaceFactory.getPost("service/service/feedback?", params, (String)HfApplication.getInstance().getBusinessDate("loginPwd"),new HttpInterfaceFactory.postCallBack() {
			
			@Override
			public void responseSuccess(String response) {
				try {
					JSONObject object = new JSONObject(response);
					int code  = object.getInt("code");
					if(code == 0){
						Message m = new Message();
						m.what = SUBMITSUCCESS;
						handler.sendMessage(m);
					}else{
						Message m = new Message();
						m.what = SUBMITERROR;
						handler.sendMessage(m);
					}
				} catch (Exception e) {
					e.printStackTrace();
					Message m = new Message();
					m.what = SUBMITERROR;
					handler.sendMessage(m);
				}
			}
			
			@Override
			public void responseError(int errorCode) {
				// A transport error is reported as the same SUBMITERROR as a rejected submission.
				Message m = new Message();
				m.what = SUBMITERROR;
				handler.sendMessage(m);
			}
		});
	}
	
	class MyHandler extends Handler{

		private MyHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case SUBMITERROR:
				dismissDialog();
				ToastUtils.showToast(OpinionActivity.this,getResources().getString(R.string.opinion_submit_error), Toast.LENGTH_SHORT);
				break;
			case SUBMITSUCCESS:
				dismissDialog();
				ToastUtils.showToast(OpinionActivity.this, getResources().getString(R.string.opinion_submit_succ), Toast.LENGTH_SHORT);
				// Closes the form only after a successful submit, so after an error the text stays
				// for another try.
				finish();
				break;
			default:
				break;
			}
		}
		
		
		
	}

}

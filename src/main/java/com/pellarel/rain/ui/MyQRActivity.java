/*
 * Shows a QR code for a device. The text is the "deviceId" extra, the "registerIp" business value
 * and the "deviceUser" extra, joined with semicolons. The image is drawn once the view has been
 * laid out and has a size, and the reload button sets up the same drawing step again.
 */
package com.pellarel.rain.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import com.imitation.Zxing.view.CreateQRImage;
import com.pellarel.rain.base.HfApplication;
import com.pellarel.smallraindrops.again.R;

import roboguice.inject.InjectView;

public class MyQRActivity extends BaseActivity implements View.OnClickListener{

	@InjectView(R.id.qrReturn)
	private ImageView qrReturn;
	@InjectView(R.id.myqr)
	private ImageView myQR;
	private String qrString ="";
	private String deviceId;
	private String deviceUser = "";
	@InjectView(R.id.reloadQR)
	private TextView reloadQR;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.myqr_layout);
		Intent  i =getIntent();
		deviceId = i.getStringExtra("deviceId");
		deviceUser = i.getStringExtra("deviceUser");
		initToListener();
		
			// String concatenation writes a missing extra or value as the text "null".
			qrString = deviceId + ";" + HfApplication.getInstance().getBusinessDate("registerIp") +";"+deviceUser;
		
		setQRImage();
	}
	
	/**
	 * The view's width and height are 0 until layout has run, so drawing waits for a global layout
	 * pass. The listener then removes itself so each call draws only once. That removal method
	 * needs API 16, which is why lint is suppressed.
	 */
	private void setQRImage(){
		ViewTreeObserver vto = myQR.getViewTreeObserver() ; 
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			@SuppressLint("NewApi")
			public void onGlobalLayout() {
				myQR.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				CreateQRImage.createQRImage(qrString, myQR, myQR.getWidth(), myQR.getHeight());
			}
		});
	}
	
	private void initToListener(){
		qrReturn.setOnClickListener(this);
		reloadQR.setOnClickListener(this);
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.qrReturn:
			finish();
			break;
		case R.id.reloadQR:
			setQRImage();
			break;
		default:
			break;
		}
	}
	
}

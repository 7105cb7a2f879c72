/*
 * Lets the user choose how to add a device: scan a code, go to family-device connection, or open a
 * shop page in BrowserActivity. A scan opens CaptureActivity with request code 1. onActivityResult
 * takes the returned scan_result, keeps its trailing serial, passes it to CaptureResultActivity as
 * sn, and then closes this screen.
 */
package com.pellarel.rain.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.pellarel.rain.base.HfApplication;
import com.pellarel.smallraindrops.again.R;

import roboguice.inject.InjectView;

public class AddDeviceActivity extends BaseActivity implements View.OnClickListener{
	@InjectView(R.id.connRel)private RelativeLayout connRel;
	@InjectView(R.id.addBack)private ImageView addBack;
	@InjectView(R.id.confamily)private RelativeLayout confamily;
	@InjectView(R.id.toBrowser)private RelativeLayout toBrowser;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.adddevice_activity_layout);
		HfApplication.getInstance().addActivity(this);
		initToListener();
	}
	private void initToListener()
	{
		connRel.setOnClickListener(this);
		addBack.setOnClickListener(this);
		confamily.setOnClickListener(this);
		toBrowser.setOnClickListener(this);
	}
	@Override
	public void onClick(View v) 
	{
		Intent i;
		switch (v.getId())
		{
		case R.id.addBack:
			finish();
			break;
		case R.id.connRel:
			i=new Intent(AddDeviceActivity.this, CaptureActivity.class);
			// fromAdd tells CaptureActivity that the scan started from this screen. Request code 1
			// must match the case handled in onActivityResult.
			i.putExtra("fromAdd", true);
			startActivityForResult(i, 1);
			break;
		case R.id.confamily:
			Intent in=new Intent(AddDeviceActivity.this, ConnFamilyDeviceActivity.class);
			startActivity(in);
			// Finishing right after the start means pressing back from family connection skips
			// this chooser.
			finish();
			break;
		case R.id.toBrowser:
			Intent intent=new Intent(AddDeviceActivity.this,BrowserActivity.class);
			intent.putExtra("loadUrl","https://shop.example/");
			intent.putExtra("urlNum",5);
			startActivity(intent);
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		Intent intnt;
		switch(requestCode)
		{
		// Only a RESULT_OK reply to request 1 is acted on. A cancelled scan leaves this screen
		// open.
		case 1:
			if(resultCode==RESULT_OK)
			{
				String scanResult = data.getStringExtra("scan_result");
				System.out.println("result::::"+scanResult);
				String result = "";
				// the serial number is the last 13 characters of the scanned code
				if(scanResult.length() >= 13){
					result = scanResult.substring(scanResult.length() - 13, scanResult.length());
				}
				intnt=new Intent(AddDeviceActivity.this,CaptureResultActivity.class);
				intnt.putExtra("sn", result);
				startActivity(intnt);
				finish();
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	private boolean checkSn(String result)
	{
		boolean flag=false;
		if(!result.equals(""))
		{
			if(result.startsWith("50")||result.startsWith("51")||result.startsWith("52"))
			{
				flag=true;
			}
		}
		return flag;
	}
}

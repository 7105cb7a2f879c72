/*
 * Shows the device identified by a scanned serial number. The serial arrives as the "sn" intent
 * extra and its two-digit prefix picks the model label, colour and picture. An unknown prefix
 * hides the serial text and opens a dialog whose buttons both close the screen. The next button
 * stores the serial under "captureSn" in the application's business data and opens
 * ConnStepOneNextActivity, which can read it there.
 */
package com.pellarel.rain.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.pellarel.rain.base.HfApplication;
import com.pellarel.smallraindrops.again.R;

import roboguice.inject.InjectView;

public class CaptureResultActivity extends BaseActivity implements View.OnClickListener {
	@InjectView(R.id.resultBack)
	private ImageView resultBack;
	@InjectView(R.id.deviceSn)
	private TextView snText;
	@InjectView(R.id.deviceType)
	private TextView deviceType;
	@InjectView(R.id.captureNext)
	private Button captureNext;
	@InjectView(R.id.deviceImage)
	private ImageView deviceImage;
	private String deviceSn = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.captureresult_layout);
		HfApplication.getInstance().addActivity(this);
		initToListener();
		// The "sn" extra must be present: startsWith is called on it with no null check.
		deviceSn = getIntent().getStringExtra("sn");
		// the serial number prefix tells the device model
		if (deviceSn.startsWith("50")) {
			// For example, serial "5012345" matches the "50" prefix, so the label is "C1" plus the
			// localised suffix and the text reads the serial label plus "5012345".
			deviceType.setText("C1"+getStringResouce(R.string.add_result_kapian));
			deviceType.setTextColor(Color.parseColor("#12c700"));
			deviceImage.setImageResource(R.drawable.pic_result_c1);
			snText.setText(getStringResouce(R.string.add_result_sn) + deviceSn);
		} else if (deviceSn.startsWith("51")) {
			deviceType.setText("C2"+getStringResouce(R.string.add_result_rain));
			deviceType.setTextColor(Color.parseColor("#fe9232"));
			deviceImage.setImageResource(R.drawable.pic_result_c2);
			snText.setText(getStringResouce(R.string.add_result_sn) + deviceSn);
		} else if (deviceSn.startsWith("52")) {
			deviceType.setText("C6"+getStringResouce(R.string.add_result_yaotou));
			deviceType.setTextColor(Color.parseColor("#e87373"));
			deviceImage.setImageResource(R.drawable.pic_result_c6);
			snText.setText(getStringResouce(R.string.add_result_sn) + deviceSn);
		} else {
			snText.setVisibility(View.GONE);
			showErrorDeviceDialog();
		}
	}
	private String getStringResouce(int id){
		return getResources().getString(id);
	}

	/**
	 * The dialog cannot be cancelled, and both buttons dismiss it and finish the activity, so an
	 * unknown device always closes this screen.
	 */
	private void showErrorDeviceDialog() {
		AlertDialog.Builder build = new AlertDialog.Builder(this);
		build.setMessage(getStringResouce(R.string.add_error_device));
		build.setTitle(getStringResouce(R.string.tip));
		build.setCancelable(false);
		build.setPositiveButton(getStringResouce(R.string.positive), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				finish();
			}
		});
		build.setNegativeButton(getStringResouce(R.string.cancle), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				finish();
			}
		});
		build.show();
	}

	private void initToListener() {
		resultBack.setOnClickListener(this);
		captureNext.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.resultBack:
			finish();
			break;
		case R.id.captureNext:
			Intent i = new Intent(this, ConnStepOneNextActivity.class);
			// Saved before startActivity so the value is already stored when the next screen
			// starts.
			HfApplication.getInstance().saveBusinessDate("captureSn", deviceSn);
			startActivity(i);
			break;
		default:
			break;
		}
	}
}

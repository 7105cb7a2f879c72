/*
 * Shows a keep-alive notice whose only button stores "alive" as true in the application's business
 * data and then closes the screen.
 */
package com.pellarel.rain.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.pellarel.rain.base.HfApplication;
import com.pellarel.smallraindrops.again.R;

import roboguice.inject.InjectView;

/**
 * 保活提示界面
 */
public class StartAliveActivity extends BaseActivity implements View.OnClickListener {
	@InjectView(R.id.lookAlive)
	private Button lookAlive;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.start_alive_layout);
		initToListener();
	}

	private void initToListener() {
		lookAlive.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.lookAlive:
			// Saved before finish, so the flag is already stored when this screen closes.
			HfApplication.getInstance().saveBusinessDate("alive", true);
			this.finish();
			break;
		default:
			break;
		}
	}
}

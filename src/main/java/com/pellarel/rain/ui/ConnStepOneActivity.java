/*
 * Shows the hint about the camera's indicator light: the image alternates between two drawables
 * every 600 ms while the "1.mp3" prompt plays. A background thread posts GREENIMAGE or NOMALIMAGE
 * in turn to MyHandler, which swaps the drawable on the creating looper. The volatile ifShanShuo
 * flag is the loop condition; back, next, the system back key and onDestroy clear it, and
 * onRestart sets it again. Next opens ConnStepOneNextActivity.
 */
package com.pellarel.rain.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.pellarel.rain.base.HfApplication;
import com.pellarel.smallraindrops.again.R;

import roboguice.inject.InjectView;

/**
 * 摄像机指示灯的提示
 */
public class ConnStepOneActivity extends BaseActivity implements
		View.OnClickListener {

	/**
	 * Message codes for the two blink frames; they only need to differ from each other within this
	 * handler.
	 */
	private static final int GREENIMAGE = 0xa32;

	private static final int NOMALIMAGE = 0xa33;

	@InjectView(R.id.stepOneReturn)
	private ImageView backReturn;

	@InjectView(R.id.stepOneTwo)
	private Button stepOneNext;

	@InjectView(R.id.shanhuo)
	private ImageView shanhuo;

	/**
	 * Volatile because the UI thread writes it while the blink thread reads it in its loop.
	 */
	private volatile boolean ifShanShuo = true;

	private MyHandler handler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.conn_stepone);
		HfApplication.getInstance().addActivity(this);
		initToListener();
		// Must run after initToListener, because the blink thread posts to handler, which is
		// assigned there.
		shanShuoImage();
		HfApplication.getInstance().playAudio("1.mp3");
	}

	@Override
	protected void onDestroy() {
		// Clearing the flag ends the blink loop after its current sleep; a message already posted
		// may still arrive.
		ifShanShuo = false;
		HfApplication.getInstance().closeVideoPlay();
		super.onDestroy();
	}

	/**
	 * 灯经常闪烁
	 */
	private void shanShuoImage() {
		// Each call starts a new thread. It sleeps 600 ms before every toggle, so the first change
		// comes after 600 ms and a full green-to-normal cycle takes 1200 ms.
		new Thread(new Runnable() {

			@Override
			public void run() {
				boolean isCanChange = true;
				while (ifShanShuo) {
					try {
						Thread.sleep(600);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					if (isCanChange) {
						Message m = new Message();
						m.what = GREENIMAGE;
						handler.sendMessage(m);
						isCanChange = false;
					} else {
						Message m = new Message();
						m.what = NOMALIMAGE;
						handler.sendMessage(m);
						isCanChange = true;
					}
				}
			}
		}).start();
	}

	/**
	 * 添加监听器
	 */
	private void initToListener() {
		backReturn.setOnClickListener(this);
		stepOneNext.setOnClickListener(this);
		handler = new MyHandler(Looper.myLooper());
	}

	class MyHandler extends Handler {
		private MyHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case GREENIMAGE:
				shanhuo.setImageResource(R.drawable.pic_camera_face_shan);
				break;
			case NOMALIMAGE:
				shanhuo.setImageResource(R.drawable.pic_camera_face);
				break;
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.stepOneReturn:
			ifShanShuo = false;
			ConnStepOneActivity.this.finish();
			break;
		case R.id.stepOneTwo:
			// Stopping here lets onRestart start a fresh blink thread when the user comes back
			// from the next step.
			ifShanShuo = false;
			Intent i = new Intent(ConnStepOneActivity.this,
					ConnStepOneNextActivity.class);
			startActivity(i);
			// Called after startActivity, so the next step can start its own audio.
			HfApplication.getInstance().closeVideoPlay();
			break;
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only when back or next stopped the blinking; after home the first thread still runs.
		// The flag is set before the new thread starts, otherwise its loop would exit at once.
		if (!ifShanShuo) {
			ifShanShuo = true;
			shanShuoImage();
		}
	}

	@Override
	public void onBackPressed() {
		ifShanShuo = false;
		super.onBackPressed();
	}

}

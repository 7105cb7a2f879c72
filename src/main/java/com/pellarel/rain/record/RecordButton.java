package com.pellarel.rain.record;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.pellarel.smallraindrops.again.R;

/**
 * Press and hold to talk: pressing calls ready() and start() of the RecordImp given by
 * setAudioRecord, letting go (or a cancelled touch) calls stop(). While held, the dialog_record
 * hint shows; a press shorter than a second ends with the "too short" hint for a moment.
 */
public class RecordButton extends Button {

	private static final long MIN_TALK_MILLIS = 1000;

	private RecordImp audioRecord;
	private Dialog recordDialog;
	private ImageView dialogImg;
	private TextView dialogTxt;
	private long downTime;
	private boolean talking;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable dismissHint = new Runnable() {
		@Override
		public void run() {
			dismissDialog();
		}
	};

	public RecordButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setAudioRecord(RecordImp audioRecord) {
		this.audioRecord = audioRecord;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			if (!talking) {
				talking = true;
				downTime = SystemClock.uptimeMillis();
				setPressed(true);
				onTalkStart();
				audioRecord.ready();
				audioRecord.start();
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (talking) {
				talking = false;
				setPressed(false);
				audioRecord.stop();
				onTalkEnd(SystemClock.uptimeMillis() - downTime < MIN_TALK_MILLIS);
			}
			return true;
		}
		return true;
	}

	/** Shows the hint that talk is on. */
	protected void onTalkStart() {
		handler.removeCallbacks(dismissHint);
		showDialog(R.drawable.pic_voice_0, R.string.speek_talk_up);
	}

	/** Hides the hint, after showing "too short" for a moment when the press was short. */
	protected void onTalkEnd(boolean tooShort) {
		if (tooShort) {
			showDialog(R.drawable.voice_to_short, R.string.speek_talk_short);
			handler.postDelayed(dismissHint, 500);
		} else {
			dismissDialog();
		}
	}

	private void showDialog(int imgRes, int textRes) {
		if (recordDialog == null) {
			recordDialog = new Dialog(getContext(), R.style.Dialogstyle);
			recordDialog.setContentView(R.layout.dialog_record);
			dialogImg = (ImageView) recordDialog.findViewById(R.id.record_dialog_img);
			dialogTxt = (TextView) recordDialog.findViewById(R.id.record_dialog_txt);
		}
		dialogImg.setImageResource(imgRes);
		dialogTxt.setText(textRes);
		if (!recordDialog.isShowing()) {
			recordDialog.show();
		}
	}

	private void dismissDialog() {
		if (recordDialog != null && recordDialog.isShowing()) {
			recordDialog.dismiss();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		handler.removeCallbacks(dismissHint);
		dismissDialog();
		super.onDetachedFromWindow();
	}
}

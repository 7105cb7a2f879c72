package com.pellarel.rain.record;

import android.content.Context;
import android.util.AttributeSet;

import com.pellarel.smallraindrops.again.R;

/**
 * The talk button of the landscape view: a RecordButton whose own text tells what to do
 * (press to talk, release to end).
 */
public class ShowTextRecordButton extends RecordButton {

	public ShowTextRecordButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setText(R.string.speek_talk_press);
	}

	@Override
	protected void onTalkStart() {
		super.onTalkStart();
		setText(R.string.speek_talk_unpress);
	}

	@Override
	protected void onTalkEnd(boolean tooShort) {
		super.onTalkEnd(tooShort);
		setText(R.string.speek_talk_press);
	}
}

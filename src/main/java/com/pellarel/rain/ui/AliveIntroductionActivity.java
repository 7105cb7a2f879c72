/*
 * Gates live-broadcast setup behind three agreement toggles. Each agreement row flips its own
 * boolean and swaps its background between the normal and pressed drawables, so each flag and its
 * look stay in step. The start button opens AliveSettingActivity and closes this screen only when
 * all three flags are true; otherwise it shows a toast asking the user to agree to everything.
 * Cancel simply finishes.
 */
package com.pellarel.rain.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.TextAppearanceSpan;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pellarel.rain.util.ToastUtils;
import com.pellarel.smallraindrops.again.R;

import roboguice.inject.InjectView;

public class AliveIntroductionActivity extends BaseActivity implements View.OnClickListener{
	@InjectView(R.id.aliveCancle)private Button aliveCancle;
	@InjectView(R.id.startAlive)private Button startPositive;
	@InjectView(R.id.thirdMessage)private TextView thirdMessage;
	@InjectView(R.id.agreeOne)private LinearLayout agreeOneLin;
	@InjectView(R.id.agreeTwo)private LinearLayout agreeTwoLin;
	@InjectView(R.id.agreeThree)private LinearLayout agreeThreeLin;
	/**
	 * The flags start false on each creation and are not written to saved state, so a recreated
	 * screen needs all three taps again.
	 */
	private boolean agreeOne=false;
	private boolean agreeTwo=false;
	private boolean agreeThree=false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.alive_introduct_layout);
		setTitleColor();
		initToListener();
	}
	private void initToListener()
	{
		startPositive.setOnClickListener(this);
		aliveCancle.setOnClickListener(this);
		agreeOneLin.setOnClickListener(this);
		agreeTwoLin.setOnClickListener(this);
		agreeThreeLin.setOnClickListener(this);
		startPositive.setOnClickListener(this);
	}
	private void setTitleColor()
	{

		SpannableString styledText = new SpannableString(getStringResource(R.string.alive_intro_thr_message));
		// Applies the textStyle appearance to characters 8 to 11 of alive_intro_thr_message, since
		// the end index 12 is exclusive. The string must be at least 12 characters long in every
		// language, or setSpan throws IndexOutOfBoundsException.
		styledText.setSpan(new TextAppearanceSpan(this, R.style.textStyle), 8,12, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);  
		thirdMessage.setText(styledText, TextView.BufferType.SPANNABLE);
	}
	private String getStringResource(int id)
	{
		return getResources().getString(id);
	}
	@Override
	public void onClick(View v) {
		switch (v.getId())
		{
		case R.id.aliveCancle:
			finish();
			break;
		// All three toggle cases follow one pattern: true becomes false with the normal drawable,
		// and false becomes true with the pressed drawable.
		case R.id.agreeOne:
			if(agreeOne)
			{
				agreeOne=false;
				agreeOneLin.setBackgroundResource(R.drawable.btn_provision_agree_nor);
			}
			else
			{
				agreeOne=true;
				agreeOneLin.setBackgroundResource(R.drawable.btn_provision_agree_down);
			}
			break;
		case R.id.agreeTwo:
			if(agreeTwo)
			{
				agreeTwo=false;
				agreeTwoLin.setBackgroundResource(R.drawable.btn_provision_agree_nor);
			}
			else
			{
				agreeTwo=true;
				agreeTwoLin.setBackgroundResource(R.drawable.btn_provision_agree_down);
			}
			break;
		case R.id.agreeThree:
			if(agreeThree)
			{
				agreeThree=false;
				agreeThreeLin.setBackgroundResource(R.drawable.btn_provision_agree_nor);
			}
			else
			{
				agreeThree=true;
				agreeThreeLin.setBackgroundResource(R.drawable.btn_provision_agree_down);
			}
				break;
		case R.id.startAlive:
			// Every flag must be set. For example, two agreed and one not shows the
			// alive_intro_agreeall toast and keeps the screen open.
			if(agreeOne&&agreeTwo&&agreeThree)
			{
				Intent in=new Intent(AliveIntroductionActivity.this, AliveSettingActivity.class);
				startActivity(in);
				finish();
			}
			else
			{
				ToastUtils.showToast(this, getStringResource(R.string.alive_intro_agreeall), Toast.LENGTH_LONG);
			}
			break;
		
		}
	}
}

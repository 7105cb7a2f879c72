/*
 * Walks the user through a sound-based setup step. onCreate plays the asset clip sound1.mp3, and
 * when that clip finishes its completion listener posts CHANGEAUDIO to MyHandler. The handler then
 * changes the text, plays sound2.mp3 and sets sendVoice so the send button starts working.
 * Pressing send encodes the application's "voiceContext" value through SinVoicePlayer, and
 * onPlayEnd posts SENDVOICEEND to restore the button and enable the next step. The next step
 * passes captureSn and ssid from the application's business data on to SearchDeviceActivity.
 */
package com.pellarel.rain.ui;

import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.TextAppearanceSpan;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.draroro.sinvoice.SinVoicePlayer;
import com.pellarel.rain.base.HfApplication;
import com.pellarel.rain.util.DebugUtil;
import com.pellarel.smallraindrops.again.R;

import java.io.IOException;

import roboguice.inject.InjectView;

/**
 * 第2步(wifi Configuration)
 */

public class VoiceStepOneActivity extends BaseActivity implements View.OnClickListener,SinVoicePlayer.Listener {
	
	/**按钮：返回上一级*/
	@InjectView(R.id.voiceReturn)
	private ImageView voiceReturn;
	
	@InjectView(R.id.title1)
	private TextView title1;
	
	@InjectView(R.id.stepVoiceTitle2)
	private TextView title2;
	
	@InjectView(R.id.cameraface)
	private Button cameraFace;
	
	@InjectView(R.id.nextStep)
	private Button nextStep;
	
	@InjectView(R.id.progress)
	private ProgressBar progress;
	
	/**音效消息通知*/
	private MyHandler handler;
	/**是否切换过wifi*/
	private boolean changeWifi = false;
    /** 声波编码字符表 */
	private static final String CODEBOOK = "0123456789abcdefgh";
	/**SinVoicePlayer对象，用于生成音效*/
	private SinVoicePlayer mSinVoicePlayer;
	
	/**
	 * Message id that onPlayEnd posts so the screen is reset on the handler's thread after a send.
	 */
	private static final int SENDVOICEEND = 3122;
	
	/**
	 * Message id posted only when sound1.mp3 completes, moving the screen to the send stage.
	 */
	private static final int CHANGEAUDIO = 3150;
	/**资源管理*/
	private AssetManager assetManager = null;
	
	/**
	 * Holds the player created by playAudio; closeVideoPlay sets it back to null, so calling
	 * closeVideoPlay again does nothing.
	 */
	private MediaPlayer mediaPlayer = null;
	
	@InjectView(R.id.notListen)
	private LinearLayout notListen;
	
	@InjectView(R.id.hand)
	private ImageView handImage;
	/**发送声音按钮是否能点击*/
	private boolean sendVoice = false;
	
	@InjectView(R.id.thirdtime)
	private TextView thirdTime;
	
	private int sendTimes = 0;
	/**主机ID*/
	private String captureSn = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.voice_stepone_activity);
		// The span indices point into the localized string and the end is exclusive, so (3, 5)
		// styles characters 3 and 4.
		if(HfApplication.getInstance().isZh()){
			setTitleColor(3, 5);
		}else{
			setTitleColor(5, 11);
		}
		// This must run before playAudio, because it sets assetManager, which openFd needs.
		initToListener();
		Animation animat = AnimationUtils.loadAnimation(this, R.anim.push_left_out);
		handImage.startAnimation(animat);
		playAudio("sound1.mp3");
		//将当前的Activity放入管理器集合
		HfApplication.getInstance().addActivity(this);
		HfApplication.getInstance().addSettingWifiActivity(this);
		changeWifi = getIntent().getBooleanExtra("changeWifi", false);
		captureSn = ((String)HfApplication.getInstance().getBusinessDate("captureSn"));
	}
	
	/**
	 * 作用：初始化监听器
	 */
	private void initToListener(){
		voiceReturn.setOnClickListener(this);
		// The handler is bound to the looper of the thread running onCreate, so onPlayEnd and the
		// completion listener hand their UI changes to that thread.
		handler = new MyHandler(Looper.myLooper());
		assetManager = getAssets();
		cameraFace.setOnClickListener(this);
		nextStep.setOnClickListener(this);
		// CODEBOOK is given to the player as the set of symbols it may encode.
		mSinVoicePlayer = new SinVoicePlayer(CODEBOOK);
		mSinVoicePlayer.setListener(this);
		notListen.setOnClickListener(this);
	}

	/**
	 * 作用：设置第二行字的颜色
	 */
	private void setTitleColor(int start ,int end){
		SpannableString styledText = new SpannableString(getStringResource(R.string.steptwo_voice_title2));
        styledText.setSpan(new TextAppearanceSpan(this, R.style.textStyle),start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); 
        title2.setText(styledText, TextView.BufferType.SPANNABLE);
	}
	
	/**
	 * 作用：获取资源文件
	 */
	private String getStringResource(int id){
		return getResources().getString(id);
	}
	
	/**
	 * 作用：播放音频
	 */
	public void playAudio(final String fileName) {
		AssetFileDescriptor fileDescriptor = null;
		try {
			// openFd throws IOException for a missing or compressed asset; the catch below only
			// logs it, so the step continues without sound.
			fileDescriptor = assetManager.openFd(fileName);// 播放音频
			mediaPlayer = new MediaPlayer();
			// The offset and length select the asset's own region within the file the descriptor
			// points to.
			mediaPlayer.setDataSource(fileDescriptor.getFileDescriptor(),
					fileDescriptor.getStartOffset(), fileDescriptor.getLength());
			fileDescriptor.close();
			mediaPlayer.prepare();
			mediaPlayer.start();
			mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

				@Override
				public void onCompletion(MediaPlayer mp) {

					// The finished player is released first; only sound1.mp3 goes on to the next
					// stage, and the end of sound2.mp3 starts nothing.
					closeVideoPlay();
					if (fileName.equals("sound1.mp3")) {
						Message m = new Message();
						m.what = CHANGEAUDIO;
						handler.sendMessage(m);

					}

				}
			});

		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 作用：关闭音频播放器
	 */
	public void closeVideoPlay() {
		if (mediaPlayer != null) {
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
			System.out.println("关闭音频播放器");
		}
	}
	
	
	
	private void changeTitle1Third(){
		title1.setText(getStringResource(R.string.steptwo_third_title1));
	}
	
	private void changeTitle2Third(int start,int end){
		SpannableString styledText = new SpannableString(getStringResource(R.string.steptwo_third_title2));
        styledText.setSpan(new TextAppearanceSpan(this, R.style.textStyle), start ,end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); 
        title2.setText(styledText, TextView.BufferType.SPANNABLE);
	}
	
	private void changeTitle1Color(int start ,int end){
		SpannableString styledText = new SpannableString(getStringResource(R.string.steptwo_voice_sendvoice));
        styledText.setSpan(new TextAppearanceSpan(this, R.style.textStyle), start ,end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); 
        title1.setText(styledText, TextView.BufferType.SPANNABLE);
	}
	private void changeTitle1NowColor(int start ,int end){
		SpannableString styledText = new SpannableString(getStringResource(R.string.steptwo_current));
        styledText.setSpan(new TextAppearanceSpan(this, R.style.textStyle), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); 
        title1.setText(styledText, TextView.BufferType.SPANNABLE);
	}
	
	private void changeTitle2Color(){
		title2.setText(getStringResource(R.string.steptwo_voice_accept));
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		//发送声波
		case R.id.cameraface:
			// sendVoice stays false until CHANGEAUDIO has been handled, so taps made during the
			// first clip are ignored.
			if(sendVoice){
					// Stops any spoken guidance so it does not overlap the encoded sound.
					closeVideoPlay();
					cameraFace.setVisibility(View.GONE);
					progress.setVisibility(View.VISIBLE);
					title2.setVisibility(View.INVISIBLE);
					if(HfApplication.getInstance().isZh()){
						changeTitle1NowColor(2,6);
					}else{
						changeTitle1NowColor(0,7);
					}
					String text = ((String)HfApplication.getInstance().getBusinessDate("voiceContext"));
					// Stopping first means a repeated tap restarts the transmission instead of
					// queueing a second one.
					mSinVoicePlayer.stop();
					mSinVoicePlayer.play(text, false, 3000);
					sendTimes++;
			}
			break;
		//确定下一步
		case R.id.nextStep:
			System.out.println("点击下一步");
			Intent i = new Intent(VoiceStepOneActivity.this,SearchDeviceActivity.class);
			// The flag is added only when this screen was itself opened with changeWifi.
			if(changeWifi){
				i.putExtra("changeWifi", true);
			}
			
			i.putExtra("captureSn", captureSn);
			i.putExtra("ssid" , ((String)HfApplication.getInstance().getBusinessDate("ssid")));
			startActivity(i);
			break;
		//返回
		case R.id.voiceReturn:
			// The player is released before finishing so the clip does not keep playing after the
			// screen is closed.
			closeVideoPlay();
			VoiceStepOneActivity.this.finish();
			break;
		case R.id.notListen:
			Intent in = new Intent(VoiceStepOneActivity.this,BrowserActivity.class);
			// The help page URL is chosen by language; urlNum is passed through unchanged.
			in.putExtra("urlNum", 6);
			if(HfApplication.getInstance().isZh()){
				in.putExtra("loadUrl", "http://service.example/public/app_html/nolistensuccess.html");
			}else{
				in.putExtra("loadUrl", "http://service.example/public/app_html_en/nolistensuccess.html");
			}
			startActivity(in);
			break;
		}
	}

	@Override
	protected void onDestroy() {
		// mSinVoicePlayer is always non-null here because initToListener creates it during
		// onCreate.
		closeVideoPlay();
		mSinVoicePlayer.stop();
		super.onDestroy();
	}
	
	class MyHandler extends Handler {

		private MyHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				// Hides the progress bar and shows the send button again so the user can resend.
				// It also enables nextStep and gives it its active background.
				case SENDVOICEEND:
					progress.setVisibility(View.GONE);
					cameraFace.setVisibility(View.VISIBLE);
					changeTitle1Third();
					title2.setVisibility(View.VISIBLE);
					if(HfApplication.getInstance().isZh()){
						changeTitle2Third(0, 4);
					}else{
						changeTitle2Third(1, 18);
					}			
					nextStep.setBackgroundResource(R.drawable.next_step_btn_selector);
					nextStep.setEnabled(true);
					break;
				// Reached after the intro clip ends. It restyles both titles, plays the second
				// clip and turns the hand hint into the send button.
				case CHANGEAUDIO:
					if(HfApplication.getInstance().isZh()){
						changeTitle1Color(3, 7);
					}else{
						changeTitle1Color(7, 17);
					}
					changeTitle2Color();
					playAudio("sound2.mp3");
					handImage.setVisibility(View.GONE);
					cameraFace.setBackgroundResource(R.drawable.send_voice_btn_selector);
					cameraFace.setText(getStringResource(R.string.steptwo_voice_send));
					notListen.setVisibility(View.VISIBLE);
					thirdTime.setVisibility(View.VISIBLE);
					sendVoice = true;
					break;
				}
		}
	}

	@Override
	public void onPlayStart() {
		DebugUtil.d("VoiceSend", "onPlayStart~~");		
	}

	@Override
	public void onPlayEnd() {
		DebugUtil.d("VoiceSend", "onPlayEnd~~");
		// The message carries only its id; the handler does the view changes on its own thread.
		Message m = new Message();
		m.what = SENDVOICEEND;
		handler.sendMessage(m);
	}

}

/*
 * Plays the live stream of a device chosen on another screen and read from application data under
 * "aliveDevice", with chat, follow and unfollow, snapshots, recording, a landscape mode and
 * deletion by the owner. onCreate waits for the first layout of aliveLin to get the video size,
 * then createVideo starts the native player into a GLPlayView that is attached only once decoding
 * succeeds. The native player, the HTTP callbacks, the record timer, the delayed exit threads and
 * the chat broadcast receiver all post what-codes to MyHandler, which changes the UI on the main
 * looper. The flags isconnectiong, isplayer, isrecording, ifexist and screenTag are shared state
 * that decides what each click and exit path does. initToListener must run before createVideo and
 * initData because it creates the handler they post to.
 */
package com.pellarel.rain.shuidi;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.TagAliasCallback;

import com.pellarel.rain.config.Consts;
import com.pellarel.PlatForm.PlatFormMediaPlayer;
import com.pellarel.chatmsg.ChatMsgEntity;
import com.pellarel.chatmsg.ChatMsgViewAdapter;
import com.pellarel.rain.base.HfApplication;
import com.pellarel.rain.bean.AliveDeviceInfo;
import com.pellarel.rain.factory.HttpInterfaceFactory;
import com.pellarel.rain.service.MessageService;
import com.pellarel.rain.ui.BaseActivity;
import com.pellarel.rain.util.ButtonUtil;
import com.pellarel.rain.util.FileUtil;
import com.pellarel.rain.util.ToastUtils;
import com.pellarel.smallraindrops.again.R;
import com.xc.hdscreen.view.GLPlayView;
import com.xc.hdscreen.view.GLRenderer;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

import roboguice.inject.InjectView;

public class AliveVideoPlayerActivity extends BaseActivity implements
		SurfaceHolder.Callback, View.OnClickListener {

	/**
	 * Created in initToListener on the looper of onCreate's thread; every async result in this
	 * class reaches the UI only through it.
	 */
	private MyHandler handler;

	/**
	 * isconnectiong is true from createVideo until the started video is attached or the start
	 * fails. isplayer is true only while the video is attached. Either flag makes the exit close
	 * the native stream first.
	 */
	private boolean isconnectiong = false, isplayer = false;

	/**
	 * Native player bound to the video view; created in createVideo.
	 */
	private PlatFormMediaPlayer mPlayer;

	/**
	 * GL surface the native player draws into; it is moved between videoFra in portrait and
	 * fullLin in landscape.
	 */
	private GLPlayView video;

	/**
	 * Native window index passed to the start, close, record, render and snapshot calls, and saved
	 * as "cutWin".
	 */
	private int windowId = 1;

	private int channelId = 0;

	@InjectView(R.id.alarmFra)
	private FrameLayout videoFra;

	/**
	 * Read once in onCreate; the rest of onCreate dereferences it, so it must be present in
	 * application data before this activity starts.
	 */
	private AliveDeviceInfo playDevice;

	/**
	 * Set when an exit begins so repeated back presses, close taps or a delete success unregister
	 * the receiver and stop the service only once.
	 */
	private boolean ifexist = false;

	@InjectView(R.id.parentRel)
	private RelativeLayout parentRel;

	@InjectView(R.id.aliveMessageRel)
	private RelativeLayout aliveMsgRel;

	@InjectView(R.id.aliveLin)
	private LinearLayout aliveLin;

	@InjectView(R.id.aliveClose)
	private ImageView aliveClose;

	@InjectView(R.id.attentionIco)
	private ImageView attentionIco;

	@InjectView(R.id.rowRight)
	private LinearLayout attenLin;
	@InjectView(R.id.aliveAttentionNum)
	private TextView attentionNum;
	/**
	 * Decides whether the follow button sends a cancel or a follow request; changed only by the
	 * success messages.
	 */
	private boolean ifDeviceAttention = false;

	@InjectView(R.id.rightBtn)
	private ImageView rightBtn;

	@InjectView(R.id.aliveTitle)
	private TextView aliveTitle;

	@InjectView(R.id.aliveNum)
	private TextView aliveNum;

	@InjectView(R.id.aliveProLin)
	private LinearLayout aliveProLin;

	@InjectView(R.id.aliveCut)
	private LinearLayout aliveCut;

	@InjectView(R.id.aliveRecord)
	private LinearLayout aliveRecord;

	@InjectView(R.id.aliveScreen)
	private LinearLayout aliveScreen;

	@InjectView(R.id.alivemessage)
	private TextView aliveMessage;

	/**
	 * 1 for portrait and 2 for landscape; picks the record-time view the timer updates and makes
	 * back return to portrait.
	 */
	private int screenTag = 1;

	@InjectView(R.id.fullparent)
	private RelativeLayout fullParent;

	@InjectView(R.id.fullProLin)
	private LinearLayout fullProLin;

	@InjectView(R.id.aliveFull)
	private LinearLayout fullLin;

	@InjectView(R.id.fullClose)
	private ImageView fullClose;

	private ImageView fullCut;

	private ImageView fullRecord;

	@InjectView(R.id.fullrecordTag)
	private ImageView fullRecordTag;

	@InjectView(R.id.fullrecordTimeLin)
	private LinearLayout recordTimeLin;

	@InjectView(R.id.fullrecordTime)
	private TextView fullRecordTime;

	@InjectView(R.id.aliveRecordTag)
	private ImageView recordTag;

	@InjectView(R.id.aliveRecordTimeLin)
	private LinearLayout aliveRecordLin;

	@InjectView(R.id.recordTime)
	private TextView recordTime;

	/**
	 * Bottom bar shown in landscape; it holds fullCut and fullRecord.
	 */
	private PopupWindow fullRightPop;

	private boolean isrecording = false;

	/**
	 * Base name "thum_" plus a timestamp, shared by the raw h264 file, the mp4, the jpeg thumbnail
	 * and the image row in the database.
	 */
	private String orginStreamName = "";

	private String dirPath = "";

	private Timer timer = null;

	private TimerTask task = null;

	/**
	 * Timer ticks since recording began, one per 100 ms; stopTimeCount resets it to 0.
	 */
	private long Count = 0;

	/**
	 * Delay in ms before the first timer tick; mileNuit is the tick period in ms.
	 */
	private long TimerNuit = 60;

	private long mileNuit = 100;

	private int SETTING_100MILLISECOND_ID = 0;

	/**
	 * Equal to SETTING_100MILLISECOND_ID, so the SECOND case reads Count as tenths of a second.
	 */
	private int settingTimerNuit = SETTING_100MILLISECOND_ID;

	private static final int SECOND = 1990;

	/**
	 * Message the timer task posts; each tick after the first gets a fresh one from
	 * Message.obtain.
	 */
	private Message msg = null;

	/**
	 * Click sound player, created on the first snapshot and released in onDestroy.
	 */
	private MediaPlayer shootMP;

	/**
	 * What-codes for the follow and unfollow requests, handled by MyHandler.
	 */
	private static final int ATTENTIONSUCC = 1743;

	private static final int ATTENTIONFAILUE = 1744;

	private static final int CANCLESUCC = 1745;

	private static final int CANCLEFAILURE = 1746;

	/**
	 * What-code that makes the handler install the chat adapter and start the message service.
	 */
	private static final int GETHISTORYSUCC = 2505;

	@InjectView(R.id.btn_send)
	private Button btnSend;

	@InjectView(R.id.et_sendmessage)
	private EditText et_sendmessage;

	@InjectView(R.id.listview)
	private ListView listView;

	private ChatMsgViewAdapter mAdapter;

	/**
	 * Backs the chat list; it grows only through the history load and the broadcast receiver.
	 */
	private List<ChatMsgEntity> mDataArrays = new ArrayList<ChatMsgEntity>();

	/**
	 * Page offset sent with the history request; nothing here changes it, so it stays 0.
	 */
	private int index = 0;

	private Set<String> tags = new HashSet<String>();

	@InjectView(R.id.rl_bottom)
	private RelativeLayout rlBottom;
	@InjectView(R.id.operateRel)
	private RelativeLayout operateRel;

	/**
	 * Both come from the "userName" preference: currUser is compared with the device owner,
	 * userName goes to the native create and close calls.
	 */
	private String currUser = "";

	private String userName = "";

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Screen size is taken once, here; changeToLandspace passes it swapped as the landscape
		// render size.
		getScreenPlexis();
		setContentView(R.layout.alive_player_layout);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		playDevice = (AliveDeviceInfo) HfApplication.getInstance()
				.getBusinessDate("aliveDevice");
		currUser = HfApplication.getInstance().getPreference("userName");
		tags.add(playDevice.getDeviceId());
		userName = HfApplication.getInstance().getPreference("userName");
		registerBoradcastReceiver();
		// "1" means the user already follows; the styling matches the ATTENTIONSUCC case.
		if (playDevice.getIsUserAttention().equals("1")) {
			ifDeviceAttention = true;
			attenLin.setBackgroundResource(R.drawable.bg_livepri_zhibo_show);
			attentionNum.setTextColor(Color.parseColor("#FFFFFF"));
			attentionIco.setImageResource(R.drawable.ico_livepri_attention);
		} else {
			ifDeviceAttention = false;
			attenLin.setBackgroundResource(R.drawable.btn_livepri_control_nor);
			attentionNum.setTextColor(Color.parseColor("#51606a"));
			attentionIco.setImageResource(R.drawable.ico_livepri_attention_nor);
		}
		// Only the owner sees the delete button.
		if (currUser.equals(playDevice.getUserName())) {
			rightBtn.setVisibility(View.VISIBLE);
		} else {
			rightBtn.setVisibility(View.GONE);
		}
		attentionNum.setText(playDevice.getAttentionNum()
				+ getStringResouce(R.string.alive_player_attention));
		aliveNum.setText(playDevice.getAlive_num()
				+ getStringResouce(R.string.alive_aliveNum));
		aliveTitle.setText(playDevice.getDevice_alive_title());
		aliveMessage.setText(playDevice.getDevice_alive_intro());
		initToListener();
		setFlickerAnimation(fullRecordTag);
		setFlickerAnimation(recordTag);
		// getWidth is 0 before layout, so the video is created on the first layout pass; the
		// listener removes itself so createVideo runs only once.
		ViewTreeObserver vto = aliveLin.getViewTreeObserver();
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@SuppressWarnings("deprecation")
			@Override
			public void onGlobalLayout() {
				aliveLin.getViewTreeObserver().removeGlobalOnLayoutListener(
						this);
				mVideoWidth = aliveLin.getWidth();
				mVideoHeight = aliveLin.getHeight();
				System.out.println("width==" + mVideoWidth);
				createVideo(mVideoWidth, mVideoHeight, channelId, StreamId);
			}
		});
		// Loads chat history; the handler starts the message service when the request ends.
		initData();
	}

	/**
	 * Returns the telephony device id sent as device_imie; the platform requires the phone state
	 * permission for it.
	 */
	private String getDeviceId_2() {
		TelephonyManager TelephonyMgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return TelephonyMgr.getDeviceId();
	}

	/**
	 * Asks for 10 history messages from offset index and builds one ChatMsgEntity per entry. An
	 * entry whose user_id matches the stored userId gets the fixed self label and msgType false;
	 * others get their nickname and true. If parsing fails midway, the entries already added stay
	 * in mDataArrays.
	 */
	public void initData() {
		Map<String, String> params = new HashMap<String, String>();
		params.put("alive_num", playDevice.getAlive_num() + "");
		params.put("session_id",
				(String) HfApplication.getInstance().getBusinessDate("sessionId"));
		params.put("device_imie", getDeviceId_2());
		params.put("count", "10");
		params.put("index", index + "");
		String authpass = (String) HfApplication.getInstance()
				.getBusinessDate("loginPwd");
		HttpInterfaceFactory.getPost("service/service/getpushmessagehistorytest?",
				params, authpass, new HttpInterfaceFactory.postCallBack() {

					@Override
					public void responseSuccess(String response) {
						try {
							JSONObject jobject = new JSONObject(response);
							int code = jobject.getInt("code");
							String userId = HfApplication.getInstance()
									.getPreference("userId");
							if (code == 0) {
								JSONArray array = jobject.getJSONArray("data");
								for (int i = 0; i < array.length(); i++) {
									ChatMsgEntity entity = new ChatMsgEntity();
									JSONObject object = array.getJSONObject(i);
									entity.setMessage(object
											.getString("message"));

									if (userId.equals(object
											.getString("user_id"))) {
										entity.setName("我");
										entity.setMsgType(false);
									} else {
										entity.setName(object
												.getString("nickname"));
										entity.setMsgType(true);
									}
									entity.setDate(object.getString("add_time"));
									entity.setUserIcon(object
											.getString("user_img"));
									mDataArrays.add(entity);
								}
							}
							// Posted whatever the code is, so a non-zero code still sets the
							// adapter and starts the message service. A thrown exception and a
							// transport error post it too.
							Message m = new Message();
							m.what = GETHISTORYSUCC;
							handler.sendMessage(m);
						} catch (Exception e) {
							e.printStackTrace();
							Message m = new Message();
							m.what = GETHISTORYSUCC;
							handler.sendMessage(m);
						}
					}

					@Override
					public void responseError(int errorCode) {
						Message m = new Message();
						m.what = GETHISTORYSUCC;
						handler.sendMessage(m);
					}
				});
	}

	/**
	 * Listens for "com.pellarel.message"; every exit path unregisters it behind the ifexist guard,
	 * so it is unregistered once.
	 */
	public void registerBoradcastReceiver() {
		IntentFilter myIntentFilter = new IntentFilter();
		myIntentFilter.addAction("com.pellarel.message");
		registerReceiver(mBroadcastReceiver, myIntentFilter);
	}

	/**
	 * Each fade lasts 800 ms and reverses, so a full blink from visible to invisible and back
	 * takes 1600 ms.
	 */
	private void setFlickerAnimation(ImageView iv_chat_head) {
		Animation animation = new AlphaAnimation(1, 0); // Change alpha from
														// fully visible to
														// invisible
		animation.setDuration(800);
		animation.setInterpolator(new LinearInterpolator()); // do not alter
																// animation
																// rate
		animation.setRepeatCount(Animation.INFINITE); // Repeat animation
														// infinitely
		animation.setRepeatMode(Animation.REVERSE); // Reverse animation at the
													// end so the button will
													// fade back in
		iv_chat_head.setAnimation(animation);
	}

	/**
	 * Shows the progress dialog and posts ATTENTIONSUCC on code 0, or ATTENTIONFAILUE on any other
	 * code, a parse error or a transport error; the handler dismisses the dialog in both cases.
	 */
	private void AttentionDevice() {
		showProDialog();
		Map<String, String> params = new HashMap<String, String>();
		params.put("session_id",
				(String) HfApplication.getInstance().getBusinessDate("sessionId"));
		params.put("alive_num", playDevice.getAlive_num() + "");
		String authpass = (String) HfApplication.getInstance()
				.getBusinessDate("loginPwd");
		HttpInterfaceFactory.getPost("service/service/attentionlive?", params,
				authpass, new HttpInterfaceFactory.postCallBack() {

					@Override
					public void responseSuccess(String response) {
						int code;
						try {
							code = new JSONObject(response).getInt("code");
							if (code == 0) {
								Message m = new Message();
								m.what = ATTENTIONSUCC;
								handler.sendMessage(m);
							} else {
								Message m = new Message();
								m.what = ATTENTIONFAILUE;
								handler.sendMessage(m);
							}
						} catch (Exception e) {
							e.printStackTrace();
							Message m = new Message();
							m.what = ATTENTIONFAILUE;
							handler.sendMessage(m);
						}
					}

					@Override
					public void responseError(int errorCode) {
						Message m = new Message();
						m.what = ATTENTIONFAILUE;
						handler.sendMessage(m);
					}
				});
	}

	/**
	 * Mirror of AttentionDevice for unfollowing; posts CANCLESUCC on code 0 and CANCLEFAILURE
	 * otherwise.
	 */
	private void CancleAttentionDevice() {
		showProDialog();
		Map<String, String> params = new HashMap<String, String>();
		params.put("session_id",
				(String) HfApplication.getInstance().getBusinessDate("sessionId"));
		params.put("alive_num", playDevice.getAlive_num() + "");
		String authpass = (String) HfApplication.getInstance()
				.getBusinessDate("loginPwd");
		HttpInterfaceFactory.getPost("service/service/cancelattentionlive?",
				params, authpass, new HttpInterfaceFactory.postCallBack() {

					@Override
					public void responseSuccess(String response) {
						int code;
						try {
							code = new JSONObject(response).getInt("code");
							if (code == 0) {
								Message m = new Message();
								m.what = CANCLESUCC;
								handler.sendMessage(m);
							} else {
								Message m = new Message();
								m.what = CANCLEFAILURE;
								handler.sendMessage(m);
							}
						} catch (Exception e) {
							e.printStackTrace();
							Message m = new Message();
							m.what = CANCLEFAILURE;
							handler.sendMessage(m);
						}
					}

					@Override
					public void responseError(int errorCode) {
						Message m = new Message();
						m.what = CANCLEFAILURE;
						handler.sendMessage(m);
					}
				});
	}

	/**
	 * The handler is created first because createVideo and initData post to it; getLandRightPop
	 * must run before the fullCut and fullRecord listeners are set, since it assigns those views.
	 */
	private void initToListener() {
		handler = new MyHandler(Looper.myLooper());
		rightBtn.setOnClickListener(this);
		aliveCut.setOnClickListener(this);
		aliveRecord.setOnClickListener(this);
		aliveScreen.setOnClickListener(this);
		aliveClose.setOnClickListener(this);
		fullRightPop = getLandRightPop();
		fullCut.setOnClickListener(this);
		fullRecord.setOnClickListener(this);
		fullClose.setOnClickListener(this);
		attenLin.setOnClickListener(this);
		btnSend.setOnClickListener(this);

	}

	/**
	 * Inflates the landscape bottom bar and takes fullCut and fullRecord from it.
	 */
	private PopupWindow getLandRightPop() {
		View view = LayoutInflater.from(this).inflate(
				R.layout.alive_land_bottom_layout, null);
		PopupWindow pop = new PopupWindow(view, LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		fullCut = (ImageView) view.findViewById(R.id.fullCut);
		fullRecord = (ImageView) view.findViewById(R.id.fullRecord);
		return pop;
	}

	/**
	 * Portrait video size from aliveLin's first layout; changeToProtrait renders at this size
	 * again.
	 */
	private int mVideoWidth;

	private int mVideoHeight;

	/**
	 * isconnectiong is set first, so an exit before the stream result still closes the native
	 * stream. The view is not added to the layout here; the DECODESUCCESS case attaches it. The
	 * view and the player get the handler that receives the stream results.
	 */
	protected void createVideo(int mVideoWidth, int mVideoHeight,
			int channelId, int streamId) {
		isconnectiong = true;
		video = new GLPlayView(this, windowId, mVideoWidth, mVideoHeight,
				handler, playDevice.getDeviceId());
		video.getHolder().addCallback(this);
		mPlayer = new PlatFormMediaPlayer(handler);
		mPlayer.NativeCreateMediaPlayer(video, playDevice.getDeviceId(),
				channelId, windowId, streamId, userName);
		System.out.println("playUrl::::" + playDevice.getDeviceUrl());
		PlatFormMediaPlayer.JniVideoPlay(windowId, playDevice.getDeviceUrl());

	}

	/**
	 * Screen size in pixels from getScreenPlexis.
	 */
	private int Width, Height;

	private void getScreenPlexis() {
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		Width = dm.widthPixels;
		Height = dm.heightPixels;
	}

	/**
	 * Registered in createVideo; the three surface callbacks are empty, so surface changes cause
	 * no action here.
	 */
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}

	/**
	 * Returns the class name of the top activity in the most recent task, or null when the task
	 * list is null.
	 */
	private String getTopActivity(Activity context) {
		ActivityManager manager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> runningTaskInfos = manager.getRunningTasks(1);
		if (runningTaskInfos != null)
			return (runningTaskInfos.get(0).topActivity).getClassName()
					.toString();
		else
			return null;
	}

	private String getStringResouce(int id) {
		return this.getResources().getString(id);
	}

	/**
	 * In landscape, back only returns to portrait. Otherwise the first exit either waits 500 ms
	 * and lets EXIST close the stream, or cleans up and leaves at once when nothing plays.
	 */
	@Override
	public void onBackPressed() {
		if (screenTag == 2) {
			changeToProtrait();
		} else {
			if (!ifexist) {
				ifexist = true;
				if (isplayer || isconnectiong) {
					// Close the stream on the handler after a short delay
					new Thread(new Runnable() {

						@Override
						public void run() {
							try {
								Thread.sleep(500);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							Message m = new Message();
							m.what = EXIST;
							handler.sendMessage(m);
						}
					}).start();
				} else {
					HfApplication.getInstance().saveBusinessDate("runningService", false);
					stopService(new Intent(AliveVideoPlayerActivity.this,MessageService.class));
					unregisterReceiver(mBroadcastReceiver);
					super.onBackPressed();
				}
			}
		}
	}

	private static final int EXIST = 9624;

	/**
	 * Runs on the looper given in initToListener and handles every what-code posted by this class,
	 * by the player and by the HTTP callbacks.
	 */
	class MyHandler extends Handler {
		private MyHandler(Looper loop) {
			super(loop);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// Reached when the stream has started. The video is attached, and isplayer set, only
			// when this activity is the top one; otherwise isconnectiong stays true, so the exit
			// still closes the started stream.
			case Consts.DECODESUCCESS:
				System.out.println("decode success");
				if (getTopActivity(AliveVideoPlayerActivity.this).equals(
						"com.pellarel.rain.shuidi.AliveVideoPlayerActivity")) {
					isconnectiong = false;
					isplayer = true;
					videoFra.addView(video);
					aliveProLin.setVisibility(View.GONE);
				}

				break;
			// Closes the native stream and clears both flags, so later exits skip the delayed
			// EXIST path and the isplayer checks keep the controls inactive.
			case Consts.CONNVIDEOFAILED:
				isconnectiong = false;
				isplayer = false;
				System.out.println("CONNVIDEOFAILED");
				PlatFormMediaPlayer.JniCloseVideoPlay(windowId, channelId,
						userName);
				aliveProLin.setVisibility(View.GONE);
				break;
			// Last step of both exit paths. It clears runningService, stops the message service,
			// unregisters the receiver, stops a running recording and closes the native stream
			// before leaving.
			case EXIST:
				HfApplication.getInstance().saveBusinessDate("runningService", false);
				stopService(new Intent(AliveVideoPlayerActivity.this,MessageService.class));
				unregisterReceiver(mBroadcastReceiver);
				if (isrecording)
					stopRecord();
				PlatFormMediaPlayer.JniCloseVideoPlay(windowId, channelId,
						userName);
				AliveVideoPlayerActivity.super.onBackPressed();
				break;
			// Only the styling changes; the attention count text keeps the value set in onCreate.
			case ATTENTIONSUCC:
				ifDeviceAttention = true;
				attenLin.setBackgroundResource(R.drawable.bg_livepri_zhibo_show);
				attentionNum.setTextColor(Color.parseColor("#FFFFFF"));
				attentionIco.setImageResource(R.drawable.ico_livepri_attention);
				dismissDialog();
				ToastUtils.showToast(AliveVideoPlayerActivity.this,
						getStringResouce(R.string.alive_attention_succ),
						Toast.LENGTH_SHORT);
				HfApplication.getInstance().saveBusinessDate("aliveRefresh",
						true);
				break;
			case ATTENTIONFAILUE:
				dismissDialog();
				ToastUtils.showToast(AliveVideoPlayerActivity.this,
						getStringResouce(R.string.alive_attention_failure),
						Toast.LENGTH_SHORT);
				break;
			case CANCLESUCC:
				ifDeviceAttention = false;
				attenLin.setBackgroundResource(R.drawable.btn_livepri_control_nor);
				attentionNum.setTextColor(Color.parseColor("#51606a"));
				attentionIco
						.setImageResource(R.drawable.ico_livepri_attention_nor);
				dismissDialog();
				ToastUtils.showToast(
						AliveVideoPlayerActivity.this,
						AliveVideoPlayerActivity.this
								.getStringResouce(R.string.alive_cancle_att_succ),
						Toast.LENGTH_SHORT);
				HfApplication.getInstance().saveBusinessDate("aliveRefresh",
						true);
				break;
			case CANCLEFAILURE:
				dismissDialog();
				ToastUtils.showToast(AliveVideoPlayerActivity.this,
						getStringResouce(R.string.alive_cancle_att_failure),
						Toast.LENGTH_SHORT);
				break;
			// Posted by the broadcast receiver after it appends new messages; it also clears the
			// input box and scrolls to the last row, so sent text is cleared only when a broadcast
			// arrives.
			case 2531:
				mAdapter.notifyDataSetChanged();
				et_sendmessage.setText("");
				listView.setSelection(listView.getCount() - 1);
				break;
			// Count is incremented before formatting, so the first tick shows 00:00:1. For Count
			// 754: time = 75 and yunshu = 4, so mai = 1 and sec = 15, and the text is "01:15:4".
			case SECOND:
				Count++;
				int time = 0;
				int yunshu = 0;
				if (settingTimerNuit == SETTING_100MILLISECOND_ID) {
					time = (int) (Count / 10);
					yunshu = (int) (Count % 10);
				}
				int mai = time / 60;
				int sec = time % 60;
				try {
					if (settingTimerNuit == SETTING_100MILLISECOND_ID) {
						if (screenTag == 1) {
							if (!aliveRecordLin.isShown())
								aliveRecordLin.setVisibility(View.VISIBLE);
							recordTime.setText(String.format("%1$02d:%2$02d:%3$d",
									mai, sec, yunshu));
						} else {
							if (!recordTimeLin.isShown()) {
								recordTimeLin.setVisibility(View.VISIBLE);
							}
							fullRecordTime.setText(String
									.format("%1$02d:%2$02d:%3$d", mai, sec,
											yunshu));
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			// A non-zero code or a parse error from the delete request; CONNECT_TIME_OUT below is
			// its transport error, and both show the same failure toast.
			case Consts.SYSTEMERROR:
				dismissDialog();
				ToastUtils.showToast(AliveVideoPlayerActivity.this,
						getStringResouce(R.string.alive_player_delete_failure),
						Toast.LENGTH_SHORT);
				break;
			case Consts.CONNECT_TIME_OUT:
				dismissDialog();
				ToastUtils.showToast(AliveVideoPlayerActivity.this,
						getStringResouce(R.string.alive_player_delete_failure),
						Toast.LENGTH_SHORT);
				break;
			// Deletion succeeded; the stream was already closed in submitDelteAlive. The ifexist
			// guard keeps the receiver from being unregistered a second time, and finish leaves
			// without the back-press path.
			case Consts.RESPONSESUCC:
				dismissDialog();
				ToastUtils.showToast(AliveVideoPlayerActivity.this,
						getStringResouce(R.string.alive_player_delete_success),
						Toast.LENGTH_SHORT);
				HfApplication.getInstance().saveBusinessDate("refresh", true);
				HfApplication.getInstance().saveBusinessDate("aliveRefresh", true);
				if (!ifexist) {
					ifexist = true;
					HfApplication.getInstance().saveBusinessDate("runningService", false);
					stopService(new Intent(AliveVideoPlayerActivity.this,MessageService.class));
					unregisterReceiver(mBroadcastReceiver);
				}
				finish();
				break;
			// The adapter is created before the message service starts, and the 2531 case needs
			// mAdapter to be set. runningService and aliveNum are saved to application data just
			// before the start.
			case GETHISTORYSUCC:
				mAdapter = new ChatMsgViewAdapter(AliveVideoPlayerActivity.this,mDataArrays);
				listView.setAdapter(mAdapter);
				HfApplication.getInstance().saveBusinessDate("runningService", true);
				HfApplication.getInstance().saveBusinessDate("aliveNum", playDevice.getAlive_num()+"");
				startService(new Intent(AliveVideoPlayerActivity.this,MessageService.class));
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Each action needing the stream checks isplayer, so it does nothing until DECODESUCCESS has
	 * attached the video; isFastDoubleClick filters repeat taps per view id.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rowRight:
			if (isplayer) {
				// The owner gets a toast instead of a request, so nobody can follow their own
				// stream.
				if (currUser.equals(playDevice.getUserName())) {
					ToastUtils.showToast(
							AliveVideoPlayerActivity.this,
							AliveVideoPlayerActivity.this
									.getStringResouce(R.string.video_play_attention_own),
							Toast.LENGTH_SHORT);
				} else {
					if (ifDeviceAttention) {
						CancleAttentionDevice();
					} else {
						AttentionDevice();
					}
				}
			}
			break;
		case R.id.rightBtn:
			showDeleteDialog(playDevice.getDeviceId());
			break;
		case R.id.aliveCut:
			if (!ButtonUtil.isFastDoubleClick(R.id.aliveCut)) {
				if (isplayer) {
					// Snapshot: plays the click, marks cutPage and cutWin in application data,
					// then asks the native layer to draw a frame of the view.
					shootSound();
					HfApplication.getInstance().saveBusinessDate("cutPage", true);
					HfApplication.getInstance().saveBusinessDate("cutWin", windowId);
					PlatFormMediaPlayer.drawFrame(video);
				}
			}
			break;
		case R.id.aliveRecord:
			if (!ButtonUtil.isFastDoubleClick(R.id.aliveRecord)) {
				if (isplayer) {
					if (isrecording) {
						stopRecord();
					} else {
						startRecord();
					}
				}
			}
			break;
		case R.id.aliveScreen:
			if (!ButtonUtil.isFastDoubleClick(R.id.aliveScreen)) {
				if (isplayer) {
					// The chat and operation rows are hidden before switching; fullClose shows
					// them again.
					rlBottom.setVisibility(View.GONE);
					listView.setVisibility(View.GONE);
					operateRel.setVisibility(View.GONE);
					changeToLandspace();
				}
			}
			break;
		case R.id.aliveClose:
			// Same exit as onBackPressed outside landscape.
			if (!ButtonUtil.isFastDoubleClick(R.id.aliveClose)) {
				if (!ifexist) {
					ifexist = true;
					if (isplayer || isconnectiong) {
						new Thread(new Runnable() {

							@Override
							public void run() {
								try {
									Thread.sleep(500);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
								Message m = new Message();
								m.what = EXIST;
								handler.sendMessage(m);
							}
						}).start();

					} else {
						HfApplication.getInstance().saveBusinessDate("runningService", false);
						stopService(new Intent(AliveVideoPlayerActivity.this,MessageService.class));
						unregisterReceiver(mBroadcastReceiver);
						super.onBackPressed();
					}
				}
			}
			break;
		case R.id.fullCut:
			if (!ButtonUtil.isFastDoubleClick(R.id.fullCut)) {
				if (isplayer) {
					shootSound();
					HfApplication.getInstance().saveBusinessDate("cutPage", true);
					HfApplication.getInstance().saveBusinessDate("cutWin", windowId);
					PlatFormMediaPlayer.drawFrame(video);
				}
			}
			break;
		case R.id.fullRecord:
			if (!ButtonUtil.isFastDoubleClick(R.id.fullRecord)) {
				if (isplayer) {
					if (isrecording) {
						stopRecord();
					} else {
						startRecord();
					}
				}
			}
			break;
		case R.id.fullClose:
			changeToProtrait();
			rlBottom.setVisibility(View.VISIBLE);
			listView.setVisibility(View.VISIBLE);
			operateRel.setVisibility(View.VISIBLE);
			break;
		case R.id.btn_send:
			send();
			break;

		default:
			break;
		}
	}

	/**
	 * Empty text is not sent; the input is cleared only in the 2531 case.
	 */
	private void send() {
		String contString = et_sendmessage.getText().toString();
		if (contString.length() > 0) {
			sendMessage(contString);
		}
	}

	/**
	 * The response is only printed, and the message is not added locally; it appears only if a
	 * broadcast delivers it.
	 */
	private void sendMessage(String message) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("alive_num", playDevice.getAlive_num() + "");
		params.put("session_id",
				(String) HfApplication.getInstance().getBusinessDate("sessionId"));
		params.put("message", message);
		String authpass = (String) HfApplication.getInstance()
				.getBusinessDate("loginPwd");
		HttpInterfaceFactory.getPost("service/service/pushmessagetest?", params,
				authpass, new HttpInterfaceFactory.postCallBack() {

					@Override
					public void responseSuccess(String response) {
						System.out.println("response::::::" + response);
					}

					@Override
					public void responseError(int errorCode) {

					}
				});
	}

	/**
	 * The timer is stopped and the native recording closed before the conversion starts. The
	 * conversion runs on its own thread and reads dirPath and orginStreamName when it runs, not
	 * when it starts. A negative result deletes the jpeg in the image folder, the raw h264 file
	 * and the image row.
	 */
	private void stopRecord() {
		ToastUtils.showToast(this,
				getStringResouce(R.string.preview_record_stop),
				Toast.LENGTH_SHORT);
		fullRecord.setBackgroundResource(R.drawable.btn_liveview_full_recode_nor);
		isrecording = false;
		stopTimeCount();
		PlatFormMediaPlayer.JniVideoPlayerStopRecord(windowId);
		if (screenTag == 1) {
			aliveRecordLin.setVisibility(View.GONE);
		} else {
			recordTimeLin.setVisibility(View.GONE);
		}
		final String dPath = Environment.getExternalStorageDirectory().getPath()+ "/raindrops/video/";
		final String imgPath = Environment.getExternalStorageDirectory()
				.getPath() + "/raindrops/image/";
		final String h264 = Environment.getExternalStorageDirectory().getPath()
				+ "/raindrops/h264/";
		FileUtil.getDir(dPath);
		// Convert the recording to mp4; on failure remove its thumbnail and raw stream
		new Thread(new Runnable() {

			@Override
			public void run() {
				int result = PlatFormMediaPlayer.JniToMp4File(
						dirPath + orginStreamName + ".h264", dPath
								+ orginStreamName + ".mp4");
				if (result < 0) {
					File file = new File(imgPath + orginStreamName + ".jpeg");
					File file1 = new File(h264 + orginStreamName + ".h264");
					if (file.exists()) {
						file.delete();
					}
					if (file1.exists()) {
						file1.delete();
					}
					HfApplication.getInstance().getDBOperate().deleteImage(orginStreamName);
				}
			}
		}).start();

	}

	/**
	 * Exceptions from a null task or timer are caught, so Count is reset even when no timer runs.
	 */
	private void stopTimeCount() {
		try {
			task.cancel();
			task = null;
			timer.cancel();
			timer.purge();
			timer = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
		Count = 0;
	}

	/**
	 * The raw stream goes to the h264 folder as orginStreamName plus ".h264", the file stopRecord
	 * converts. thumbName and thubmills are saved before the same drawFrame call that snapshots
	 * use.
	 */
	private void startRecord() {
		ToastUtils.showToast(this,
				getStringResouce(R.string.preview_record_start),
				Toast.LENGTH_SHORT);
		fullRecord
				.setBackgroundResource(R.drawable.btn_liveview_full_recode_down);
		isrecording = true;
		dirPath = Environment.getExternalStorageDirectory().getPath()
				+ "/raindrops/h264/";
		FileUtil.getDir(dirPath);
		orginStreamName = "thum_" + getCurrentTime();
		HfApplication.getInstance().saveBusinessDate("thumbName", orginStreamName);
		HfApplication.getInstance().saveBusinessDate("thubmills", true);
		HfApplication.getInstance().saveBusinessDate("cutWin", windowId);
		PlatFormMediaPlayer.drawFrame(video);
		PlatFormMediaPlayer.JniVideoPlayerStartRecord(windowId, dirPath
				+ orginStreamName + ".h264");
		startTimeCount();
		if (screenTag == 1) {
			aliveRecordLin.setVisibility(View.VISIBLE);
		} else {
			recordTimeLin.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The null check keeps a second start from adding another timer. A daemon Timer ticks first
	 * after 60 ms and then every 100 ms on its own thread, so each tick is posted to the handler
	 * for the UI update. A new task is built each time because stopTimeCount sets it to null.
	 */
	private void startTimeCount() {
		if (timer == null) {
			if (task == null) {
				task = new TimerTask() {
					@Override
					public void run() {
						if (msg == null) {
							msg = new Message();
						} else {
							msg = Message.obtain();
						}
						msg.what = SECOND;
						handler.sendMessage(msg);
					}
				};
			}
			timer = new Timer(true);
			timer.schedule(task, TimerNuit, mileNuit);
		}
	}

	/**
	 * Builds year-MM-dd!HH,mm,ss with zero padding; 1 is added to the month because Calendar
	 * months start at 0.
	 */
	public String getCurrentTime() {
		Calendar c = Calendar.getInstance();
		return c.get(Calendar.YEAR) + "-"
				+ formatTime(c.get(Calendar.MONTH) + 1) + "-"
				+ formatTime(c.get(Calendar.DAY_OF_MONTH)) + "!"
				+ formatTime(c.get(Calendar.HOUR_OF_DAY)) + ","
				+ formatTime(c.get(Calendar.MINUTE)) + ","
				+ formatTime(c.get(Calendar.SECOND));
	}

	/**
	 * Pads values below 10 with a zero: 7 gives "07", 12 gives "12".
	 */
	private String formatTime(int t) {
		return t >= 10 ? "" + t : "0" + t;
	}

	/**
	 * Asks for confirmation; only the positive button calls submitDelteAlive.
	 */
	private void showDeleteDialog(final String deviceId) {
		AlertDialog.Builder build = new AlertDialog.Builder(this);
		build.setTitle(getStringResouce(R.string.tip));
		build.setMessage(R.string.alive_player_delete_message);
		build.setPositiveButton(getStringResouce(R.string.positive),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						submitDelteAlive(deviceId);
					}
				});
		build.setNegativeButton(getStringResouce(R.string.cancle),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		build.show();
	}

	/**
	 * Code 0 posts RESPONSESUCC, any other code or a parse error posts SYSTEMERROR, and a
	 * transport error posts CONNECT_TIME_OUT.
	 */
	protected void submitDelteAlive(String deviceId) {
		showProDialog();
		// The stream is closed before the request goes out, so it stays closed even when the
		// deletion fails, and the flags then say that nothing plays.
		if (isplayer || isconnectiong) {
			if (isrecording)
				stopRecord();
			PlatFormMediaPlayer.JniCloseVideoPlay(windowId, channelId,
					userName);
			isplayer = false;
			isconnectiong = false;
		}

		Map<String, String> params = new HashMap<String, String>();
		params.put("session_id",
				(String) HfApplication.getInstance().getBusinessDate("sessionId"));
		params.put("device_id", deviceId);
		String authpass = (String) HfApplication.getInstance()
				.getBusinessDate("loginPwd");
		HttpInterfaceFactory.getPost("service/service/deletedevicelive?", params,
				authpass, new HttpInterfaceFactory.postCallBack() {

					@Override
					public void responseSuccess(String response) {
						int code;
						try {
							code = new JSONObject(response).getInt("code");
							if (code == 0) {
								Message m = new Message();
								m.what = Consts.RESPONSESUCC;
								handler.sendMessage(m);
							} else {
								Message m = new Message();
								m.what = Consts.SYSTEMERROR;
								handler.sendMessage(m);
							}
						} catch (Exception e) {
							e.printStackTrace();
							Message m = new Message();
							m.what = Consts.SYSTEMERROR;
							handler.sendMessage(m);
						}
					}

					@Override
					public void responseError(int errorCode) {
						Message m = new Message();
						m.what = Consts.CONNECT_TIME_OUT;
						handler.sendMessage(m);
					}
				});

	}

	/**
	 * When playing, the video leaves videoFra before being added to fullLin, because a view with a
	 * parent can't be added again. The render size uses the swapped screen size, and the bottom
	 * bar is shown 50 px above the bottom. When not playing, the full-screen progress bar shows
	 * instead.
	 */
	private void changeToLandspace() {
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		screenTag = 2;
		parentRel.setVisibility(View.GONE);
		aliveMsgRel.setVisibility(View.GONE);
		fullParent.setVisibility(View.VISIBLE);
		aliveLin.setVisibility(View.GONE);
		if (isrecording) {
			recordTimeLin.setVisibility(View.VISIBLE);
			aliveRecordLin.setVisibility(View.GONE);
		}
		if (isplayer) {
			System.out.println("change --------------");
			videoFra.removeView(video);
			fullProLin.setVisibility(View.GONE);
			GLRenderer.renderVideo(windowId, 0, 0, Height, Width);
			PlatFormMediaPlayer.drawFrame(video);
			fullLin.addView(video);
			fullRightPop.showAtLocation(fullLin, Gravity.BOTTOM, 0, 50);
		} else {
			fullProLin.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Reverses changeToLandspace: renders again at the portrait size, moves the video back to
	 * videoFra and dismisses the bottom bar.
	 */
	private void changeToProtrait() {
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		screenTag = 1;
		if (isrecording) {
			aliveRecordLin.setVisibility(View.VISIBLE);
			recordTimeLin.setVisibility(View.GONE);
		}
		fullParent.setVisibility(View.GONE);
		parentRel.setVisibility(View.VISIBLE);
		aliveMsgRel.setVisibility(View.VISIBLE);
		aliveLin.setVisibility(View.VISIBLE);
		if (isplayer) {
			GLRenderer.renderVideo(windowId, 0, 0, mVideoWidth, mVideoHeight);
			PlatFormMediaPlayer.drawFrame(video);
			fullLin.removeView(video);
			videoFra.addView(video);
		}
		if (fullRightPop != null) {
			if (fullRightPop.isShowing()) {
				fullRightPop.dismiss();
			}
		}
	}

	/**
	 * Appends the list stored under "messageInfo" in application data, then posts 2531 so the
	 * adapter refreshes on the handler.
	 */
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

		@SuppressWarnings("unchecked")
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			System.out.println("~~~~~~~~~~~BroadcastReceiver~~~~~~~~~~~");
			if (action.equals("com.pellarel.message")) {
				List<ChatMsgEntity> entitys = new ArrayList<ChatMsgEntity>();
				entitys = (List<ChatMsgEntity>) HfApplication.getInstance().getBusinessDate("messageInfo");
				mDataArrays.addAll(entitys);
				Message m = new Message();
				m.what = 2531;
				handler.sendMessage(m);
			}
		}
	};

	/**
	 * Plays only when the notification volume is not 0; the player is created once and reused, and
	 * the null check covers a failed create.
	 */
	public void shootSound() {
		AudioManager meng = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		int volume = meng.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
		meng.setMode(AudioManager.MODE_NORMAL);
		if (volume != 0) {
			if (shootMP == null)
				shootMP = MediaPlayer.create(this, Uri.parse("file:///system/media/audio/ui/camera_click.ogg"));
			if (shootMP != null)
				shootMP.start();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (shootMP != null)
			shootMP.release();
	}

	/**
	 * Prints the result of a push alias request: 0 success, 6002 timeout, anything else with its
	 * code.
	 */
	private final TagAliasCallback mAliasCallback = new TagAliasCallback() {

		@Override
		public void gotResult(int code, String alias, Set<String> tags) {
			String logs;
			switch (code) {
			case 0:
				logs = "Set alias success";
				break;
			case 6002:
				logs = "Failed to set alias and tags due to timeout. Try again after 60s.";
				break;
			default:
				logs = "Failed with errorCode = " + code;
				break;
			}
			System.out.println(logs);
		}
	};
	/**
	 * Stream id passed to createVideo.
	 */
	private int StreamId = 1;
}

/*
 * Plays live video from the device stored in application storage under "selectDevice", with
 * snapshot, local recording, audio, stream quality, PTZ and playback controls around it. onCreate
 * waits for the first layout to measure the container, then createVideo builds a GL view and a
 * native player and polls JniVideoPlay on a worker thread. Events from the native player and from
 * worker threads all arrive as messages at MyHandler on the main looper, which updates the UI and
 * sets the shared flags isPlayer, isconnectiong, timeStart, reConnVideoPlay and ifexist. Click
 * handlers, lifecycle callbacks and worker loops read those flags to decide whether to act, retry
 * or stop. Portrait and fullscreen use different size sources and popups, chosen by screenTag.
 */
package com.pellarel.rain.ui;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pellarel.rain.config.Consts;
import com.pellarel.PlatForm.PlatFormMediaPlayer;
import com.pellarel.rain.base.HfApplication;
import com.pellarel.rain.bean.DeviceInfo;
import com.pellarel.rain.bean.ImageInfo;
import com.pellarel.rain.mycarmera.RecodVideoPlayerActivity;
import com.pellarel.rain.record.AudioRecorder;
import com.pellarel.rain.record.RecordButton;
import com.pellarel.rain.record.ShowTextRecordButton;
import com.pellarel.rain.util.ButtonUtil;
import com.pellarel.rain.util.FileUtil;
import com.pellarel.rain.util.ToastUtils;
import com.pellarel.smallraindrops.again.R;
import com.xc.hdscreen.view.GLPlayView;
import com.xc.hdscreen.view.GLRenderer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import roboguice.inject.InjectView;

/**
 * 设备播放界面
 */
public class VideoPlayerActivity extends BaseActivity implements
SurfaceHolder.Callback, OnClickListener,OnTouchListener{ 

	/**
	 * Its size, measured once in the first layout pass, is the portrait video size, and it is the
	 * anchor view for every popup shown here.
	 */
	@InjectView(R.id.viewLin)private LinearLayout videoLin;//播放容器区
	@InjectView(R.id.videoFra)private FrameLayout videoFra;
	@InjectView(R.id.controllLin)private LinearLayout controllRel;//播放控制栏区
	
	@InjectView(R.id.proLin)private RelativeLayout proLin;//进度条布局
	@InjectView(R.id.preright)private LinearLayout changeScreen;//全屏按钮
	@InjectView(R.id.cutPage)private ImageView cutPage;//截图按钮
 	@InjectView(R.id.startRecord)private ImageView startRecord;//录像按钮
	@InjectView(R.id.pressSpeak)private RecordButton pressSpeak;//半屏语音按钮
	@InjectView(R.id.connType)private TextView connType;//显示当前连接类型
	
	@InjectView(R.id.playBackLin)private LinearLayout playBackLin;//回放模块 
	@InjectView(R.id.proImg)private ImageView proImg;//高清标清等
	@InjectView(R.id.proText)private TextView proText;
	@InjectView(R.id.refreshLin)private LinearLayout refreshLin;//刷新按钮模块
	@InjectView(R.id.refreshImg)private ImageView refreshImg;
	
	@InjectView(R.id.proChangeStream)private LinearLayout proChangeStream;//改变码流类型
	@InjectView(R.id.voiceOperate)private LinearLayout voiceOperate;
	@InjectView(R.id.operateLin)private LinearLayout operateLin;//全屏按钮下方的操作区
	@InjectView(R.id.voiceImg)private ImageView voiceImg;
	
	/**
	 * All three are built in initToListener. Many view fields below come from these popup layouts,
	 * not from the activity layout.
	 */
	private PopupWindow getTopPop,fullTopPop,fullRightPop;//竖屏状态顶部显示栏  全屏状态顶部显示栏  全屏状态右部显示栏
	
	private TextView timeNow,recordTime,data;//顶部栏的当前时间、录像时长、码率显示
	private ImageView videoBack,recordTag;//返回键  录像闪烁标识
	
	private LinearLayout fullChange,startPTZ,recordTimeLin,fullVoiceLin,changeStream;
	private ImageView topBack,fullCut,fullRecord,ptzImage,fullStreamImg,fullVoiceImg;
	private ShowTextRecordButton fullVoiceBtn;	
	private TextView fullDeviceName,fullStreamText;
	private MyHandler handler;
	/**
	 * Read once in onCreate. Fullscreen code passes Height as the width and Width as the height,
	 * so the values are treated as the screen size in portrait.
	 */
	private int Width,Height;//全屏时分别为屏幕的宽  高
	private GLPlayView video;
	/**
	 * Fixed at 1 and passed to every native call that takes a window id. It is also stored under
	 * "cutWin" before snapshots, recording and exit.
	 */
	private int windowId=1;//播放窗口id
	private PlatFormMediaPlayer mPlayer;
	/**
	 * Set in the first global layout and reused whenever the portrait video is rebuilt.
	 */
	private int mVideoWidth, mVideoHeight;
	/**
	 * Set true only in the DECODESUCCESS case, and only while this activity is in front. Most
	 * controls do nothing until then. Stream switching, connection failure and onPause clear it.
	 */
	private boolean isPlayer=false;
	
	//定时 变量定义
	private Timer timer=null;
	/**
	 * Created and cancelled together with timer: startTimeCount makes both, and stopTimeCount
	 * nulls both so the next recording gets new ones.
	 */
	private TimerTask task=null;
	/**
	 * Number of 100 ms ticks since recording started. The SECOND case turns it into the elapsed
	 * time shown.
	 */
	private long Count=0;
	/**
	 * Initial delay in milliseconds before the first tick.
	 */
	private long TimerNuit=60;
	/**
	 * Period in milliseconds between ticks. The SECOND case assumes 100 ms when it divides Count
	 * by 10.
	 */
	private long mileNuit=100;
	private int SETTING_100MILLISECOND_ID = 0;
	/**
	 * Only compared with SETTING_100MILLISECOND_ID and never changed here, so the
	 * tenths-of-a-second format is the one used.
	 */
	private int settingTimerNuit = SETTING_100MILLISECOND_ID;	
	/**
	 * One Message object reused by the timer task. After the first tick each tick takes a new one
	 * from Message.obtain.
	 */
	private Message msg=null;
	
	/**
	 * Written by the loader thread and read in the LOADIMAGE case. It stays null if the file can't
	 * be read.
	 */
	private Bitmap bgBitmap=null;//视频背景图
	/**
	 * Set by the first exit or playback action so that the exit sequence runs only once.
	 */
	private boolean ifexist=false;
	
	//线程标识
	private boolean timeStart=true;
	private boolean isRecording=false;
	/**
	 * True from createVideo until DECODESUCCESS or CONNVIDEOFAILED. Together with isPlayer it
	 * tells exit paths whether a native session needs closing.
	 */
	private boolean isconnectiong=false;
	
	private DeviceInfo device=null;
	
	/**
	 * Base file name without extension. It is shared by startRecord and the conversion thread in
	 * stopRecord for the .h264, .mp4 and .jpeg names and for the database delete.
	 */
	private String orginStreamName="";//录像期间在h264目录下创建的视频文件
	private String dirPath="";
	
	private int screenTag=0;//0为竖屏   1为全屏
	
	//PTZ云台控制
	private boolean startptz=false;
	/**
	 * Touch-down point in fullscreen. Moves and releases are measured against it.
	 */
	private int scalX0=0,scalY0=0;
	/**
	 * Latest move point, used to find the drag direction.
	 */
	private int scalX1=0,scalY1=0;
	/**
	 * Drag offset from the touch-down point. A positive tempX means a drag to the right; a
	 * negative tempY means a drag upward.
	 */
	private int tempX=0,tempY=0;
	
	//消息ID定义
	private static final int TIMEREF=9743;//刷新时间
	private static final int CHANGESTREAM=1439;//切换码流
	private static final int PAUSEPLAYER=1440;//Pause时候暂停视频
	
	private static final int SECOND=1990;//计数器
	private static final int TOPLAYBACK=4803;//进入回放
	private static final int EXIST=9624;
	private static final int PLAYSUBDEVICE=1226;//级联设备单次登陆后创建视频
	private static final int RECONNECT=1225;//重连视频
	private static final int reVideoPlay=2350;
	private static final int REFRESHPOP=2910;//全屏状态下刷新POPwindow
	private static final int LOADIMAGE=9728;//载入背景图片
	
	private int channelId=0;
	/**
	 * setStreamImg shows the hd resources when this is 0 and the bd resources for any other value.
	 * Stream switching toggles it between 1 and 0.
	 */
	private int StreamId=1;//码流id
	private boolean ifOpenAudio=false;//是否开启音频
	
	//ptz action
	private boolean currentPTZ=false;
	/**
	 * Direction of the PTZ move that was started: 1 up, 2 down, 3 left, 4 right, -1 none.
	 * ACTION_UP uses it to send the matching stop command.
	 */
	private int ptzAction=-1;
	
	//re connect
	private int reConnectTime=0;//重连次数
	/**
	 * Server address passed to JniLonginSharedUser for cascaded devices.
	 */
	private String registerIp="203.0.113.10";
	/**
	 * Keeps createVideo's polling loop alive. The loop clears it on success; pause and exit paths
	 * clear it to abandon a connection in progress.
	 */
	private boolean reConnVideoPlay=true;
	@Override 
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs before any orientation request, so Width and Height hold the portrait screen size
		// that the fullscreen paths expect.
		getScreenPlexis();
		setContentView(R.layout.video_activity_layout);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);//禁止手机锁屏
		device = (DeviceInfo) HfApplication.getInstance().getBusinessDate("selectDevice");//获取当前选中的设备
		
		// device must already be set here, because building the right-hand popup creates an
		// AudioRecorder with the device owner.
		initToListener();
		fullDeviceName.setText(device.getDeviceName());
		//设备ID以52开头时显示PTZ控制
		if(device.getDeviceId().startsWith("52")){
			// Only device IDs that start with "52" get the PTZ button, and onTouch checks the same
			// prefix before sending any PTZ command.
			startPTZ.setVisibility(View.VISIBLE);
		}else{
			startPTZ.setVisibility(View.GONE);
		}
		
		// Background image path on external storage, named after the device ID with a .jpeg
		// extension.
		String bgpath=Environment.getExternalStorageDirectory()+"/raindrops/devicebg/"+device.getDeviceId()+".jpeg";
		loadViewBg(bgpath);  
		
		//播放视频容器区域视频
		ViewTreeObserver vto=videoLin.getViewTreeObserver();
		// The container has no size until it has been laid out, so video creation waits for the
		// first global layout.
		vto.addOnGlobalLayoutListener(new OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
				// The listener removes itself so later layout passes, such as rotation, don't
				// create another video.
				videoLin.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				
				//这里测量到的宽即为竖屏时的宽度
				mVideoWidth=videoLin.getWidth();
				mVideoHeight=videoLin.getHeight();
				System.out.println("width=="+mVideoWidth);
				// A cascaded device (order "1") first needs the blocking shared-user login, done
				// off the main thread. PLAYSUBDEVICE then creates the video on the handler thread.
				if(device.getDeviceOrder().equals("1")){//级联设备
					new Thread(new Runnable() {
						
						@Override
						public void run() {
							PlatFormMediaPlayer.JniLonginSharedUser(registerIp,device.getDeviceOwner());
							Message m=new Message();
							m.what=PLAYSUBDEVICE;
							handler.sendMessage(m);
						}
					}).start();
				}else{
					createVideo(mVideoWidth, mVideoHeight,channelId,StreamId);
				}
			}
		});
		// The portrait push-to-talk button gets its own recorder, separate from the one the
		// fullscreen button gets.
		pressSpeak.setAudioRecord(new AudioRecorder(windowId, device.getDeviceOwner()));
	}
	/**
	 * Turns the native connection type code into a label. For example 3 shows RELAY; 0, 5 or any
	 * other code shows UNKNOW.
	 */
	private void setConnType(int type){
		if(type==1){
			connType.setText("连接类型:P2P");
		}else if(type==2){
			connType.setText("连接类型:RTMP");
		}else if(type==3){
			connType.setText("连接类型:RELAY");
		}else if(type==4){
			connType.setText("连接类型:LOCAL_TCP");
		}else{
			connType.setText("连接类型:UNKNOW");
		}
	}
	//加载视频背景图
	private void loadViewBg(final String imagePath){
		// Decodes the file off the main thread, then LOADIMAGE applies bgBitmap on the handler
		// thread. If the file is missing, bgBitmap stays null and no background is set.
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				getLoacalBitmap(imagePath);
				Message m=new Message();
				m.what=LOADIMAGE;
				handler.sendMessage(m);
			}
		}).start();
		
		
		
	}
	
	/**
	 * 初始化监听和初始化数据
	 */
	private void initToListener() {
		// Built on the looper of the thread running onCreate, so messages sent from worker threads
		// are handled where views may be touched.
		handler=new MyHandler(Looper.myLooper());	
		// The three popups are built before any listener is set, because videoBack, topBack,
		// fullCut, fullRecord and startPTZ are only assigned while their popups are inflated.
		getTopPop=getTopPop();
		fullTopPop=getLandspaceTopPop();
		fullRightPop=getLandRightPop();
		
		videoBack.setOnClickListener(this);
		cutPage.setOnClickListener(this);
		startRecord.setOnClickListener(this);
		changeScreen.setOnClickListener(this);
		topBack.setOnClickListener(this);
		fullCut.setOnClickListener(this);
		fullRecord.setOnClickListener(this);
		startPTZ.setOnClickListener(this);
		voiceOperate.setOnClickListener(this);
		proChangeStream.setOnClickListener(this);
		refreshImg.setOnClickListener(this);
		playBackLin.setOnClickListener(this);
	}
    /**
     * Asks for one running task and returns the class name of its top activity. DECODESUCCESS
     * compares it with this class so the playing UI is only shown while this screen is in front.
     */
    private String getTopActivity(Activity context) {
        //创建ActivityManager 获取系统服务
        ActivityManager mActivityManager = (ActivityManager)context.getSystemService(ACTIVITY_SERVICE);
        //获取正在运行的任务
        List<RunningTaskInfo> runningTaskInfos = mActivityManager.getRunningTasks(1);
        if (runningTaskInfos != null) {
            return (runningTaskInfos.get(0).topActivity).getClassName().toString();
        } else {
            return null;
        }
    }

    
    /**
     * Created on the first audible shutter and then reused for later snapshots.
     */
    private MediaPlayer shootMP;
	/**
	 * Plays the system camera click only when the notification volume is above zero, so a muted
	 * phone makes no sound.
	 */
	public void shootSound(){
		AudioManager meng = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
		int volume = meng.getStreamVolume( AudioManager.STREAM_NOTIFICATION);
		meng.setMode(AudioManager.MODE_NORMAL);

		if (volume != 0)
		{
			if (shootMP == null)
				shootMP = MediaPlayer.create(this, Uri.parse("file:///system/media/audio/ui/camera_click.ogg"));
			if (shootMP != null)
				shootMP.start();
		} 
	}
	
	/**
	 * 获取当前屏幕分辨率
	 */
	private void getScreenPlexis(){
		// Fills Width and Height from the default display's current pixel size.
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		Width= dm.widthPixels;
		Height= dm.heightPixels;
	}
	/**
	 * 非全屏时播放控制
	 */
	private LayoutParams getVideoViewParam() {
		// The portrait video size, taken from the container's first measured width and height.
		LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.width=mVideoWidth;
		params.height=mVideoHeight;
		return params;
	}
	/**
	 * 全屏时播放控制
	 */
	private LayoutParams getFullVideoViewParam() {
		// Height becomes the width and Width the height, which gives the landscape size when the
		// stored values were read in portrait.
		LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.width=Height;
		params.height=Width;
		return params;
	}
	/**
	 * 全屏转换
	 */
	private void changeLandscpae(){
		// Orientation is requested first, then the window goes fullscreen. The portrait control
		// bars are hidden, the container takes the swapped screen size, and the fullscreen popups
		// are shown.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE); //横屏
		setToLandspace();
		
		screenTag=1;
		controllRel.setVisibility(View.GONE);
		operateLin.setVisibility(View.GONE);
		videoLin.setLayoutParams(getFullVideoViewParam());
		if(isPlayer){
			// A video that is already playing is re-rendered at the new size and one frame is
			// redrawn, so it doesn't keep the old portrait scale.
			GLRenderer.renderVideo(windowId, 0, 0,Height, Width);
		PlatFormMediaPlayer.drawFrame(video);
		}
		fullTopPop.showAtLocation(videoLin, Gravity.TOP, 0, 0);
		fullRightPop.showAtLocation(videoLin, Gravity.BOTTOM, 0,50);
		// Hidden rather than gone, so the top bar layout keeps its shape while topBack in the
		// fullscreen popup takes over.
		videoBack.setVisibility(View.INVISIBLE);
	}
	
	private void setToLandspace() {
	       // Adds the fullscreen window flag. A top bar that is already showing is dismissed and
	       // shown again at y 0 so it moves into the space the status bar leaves.
	       int flag = WindowManager.LayoutParams.FLAG_FULLSCREEN;
	       Window window = getWindow();
	       window.setFlags(flag, flag);
	       if(getTopPop.isShowing()){
	    	   getTopPop.dismiss();
	    	   getTopPop.showAtLocation(videoLin, Gravity.TOP, 0, 0);
	       }
	}
	private void setToProtext(){
		// Clears the fullscreen flag and shows the top bar again at y 50, below the status bar
		// that is back.
		int flag = WindowManager.LayoutParams.FLAG_FULLSCREEN;
		Window window = getWindow();
		window.clearFlags(flag);
		 if(getTopPop.isShowing()){
		    	   getTopPop.dismiss();
		    	   getTopPop.showAtLocation(videoLin, Gravity.TOP, 0, 50);
		       }
	}
	/**
	 * 返回竖屏
	 */
	private void changeProtect(){//竖屏
		// Reverses changeLandscpae. PTZ mode is also turned off, because swipes are only read as
		// PTZ commands in fullscreen.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setToProtext();
		if(startptz){
			ptzImage.setImageResource(R.drawable.btn_liveview_full_ptz_nor);
			startptz=false;
		}
		screenTag=0;//0为竖屏   1为全屏
		controllRel.setVisibility(View.VISIBLE);
		operateLin.setVisibility(View.VISIBLE);
		videoLin.setLayoutParams(getVideoViewParam());
		videoBack.setVisibility(View.VISIBLE);
		if(isPlayer){
			GLRenderer.renderVideo(windowId, 0, 0,mVideoWidth, mVideoHeight);
			PlatFormMediaPlayer.drawFrame(video);
		}
		fullRightPop.dismiss();
		fullTopPop.dismiss();
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Only logs. Layout changes on rotation are made by changeLandscpae and changeProtect
		// themselves.
		super.onConfigurationChanged(newConfig);   
		System.out.println("onConfigurationChanged");
	}	 
    
    private String getStringResouce(int id) {
        return getResources().getString(id); 
    }
     
	@Override
	protected void onResume() {
		super.onResume();
		System.out.println("onresume~~~~~~~~~"); 
	}
	@Override
	protected void onRestart() {
		super.onRestart();
		System.out.println("onRestart~~~~~~~~~");
		// The video is rebuilt only if nothing is playing or connecting. Portrait uses the
		// measured container size; fullscreen uses the screen size with width and height swapped.
		// A cascaded device logs the shared user in again, as PAUSEPLAYER logged it out.
		if(!isPlayer&&!isconnectiong){
			if(device.getDeviceOrder().equals("1")){
				PlatFormMediaPlayer.JniLonginSharedUser(registerIp,device.getDeviceOwner());
			}
			if(screenTag==0){
				
				System.out.println("onRestart..............................");
				// The old view is removed first, because reVideoPlay adds the new view to videoFra
				// once playback starts.
				videoFra.removeView(video);
				proLin.setVisibility(View.VISIBLE);
				createVideo(mVideoWidth, mVideoHeight,channelId,StreamId);
			}else{
				videoFra.removeView(video);
				proLin.setVisibility(View.VISIBLE);
				createVideo(Height, Width,channelId,StreamId);
			}
		}
	}
	/**
	 * Does nothing while a timer exists, so a second call can't start two counters. The daemon
	 * timer posts SECOND from its own thread, and the counter is shown by the handler.
	 */
	private void startTimeCount(){
		if(timer==null){
			if (task == null) {
	            task = new TimerTask() {
	                @Override
	                public void run() {
	                    if(msg==null){
							msg=new Message();
						}else{
							msg=Message.obtain();
						}
	                    msg.what=SECOND;
						handler.sendMessage(msg);
	                }
	            };
	        }
	        timer = new Timer(true);
	        timer.schedule(task, TimerNuit, mileNuit); //延时60ms后执行，每100ms执行一次 
		}
	}
	//闪烁动画效果
	private void setFlickerAnimation(ImageView iv_chat_head) {
		
    	// Alpha goes from 1 to 0 in 800 ms and then reverses, forever, so one blink of the
    	// recording mark takes 1.6 s.
    	final Animation animation = new AlphaAnimation(1.0f, 0.0f);
    	animation.setDuration(800); 
    	animation.setInterpolator(new LinearInterpolator());
    	animation.setRepeatCount(Animation.INFINITE);
    	animation.setRepeatMode(Animation.REVERSE );
    	iv_chat_head.setAnimation(animation);
    }
	
	/**
	 * Inflates the top bar and stores its views in fields. The popup must exist before
	 * initToListener sets the click listener on videoBack.
	 */
	private PopupWindow getTopPop(){
		View view=LayoutInflater.from(this).inflate(R.layout.video_top_pop, null);
		PopupWindow pop=new PopupWindow(view, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		videoBack=(ImageView) view.findViewById(R.id.videoBack);
		timeNow=(TextView) view.findViewById(R.id.timenow);
		recordTag=(ImageView) view.findViewById(R.id.recordTag);
		recordTime=(TextView) view.findViewById(R.id.recordTime);
		data=(TextView) view.findViewById(R.id.data);
		recordTimeLin=(LinearLayout) view.findViewById(R.id.recordTimeLin);
		setFlickerAnimation(recordTag);
		return pop;
	}
	/**
	 * Inflates the fullscreen top bar and binds the device name, back, stream, PTZ and audio
	 * views. The audio, stream and exit-fullscreen buttons get their listeners here, not in
	 * onClick.
	 */
	private PopupWindow getLandspaceTopPop(){
		View view=LayoutInflater.from(this).inflate(R.layout.landspace_pop_top, null);
		PopupWindow pop=new PopupWindow(view, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		fullDeviceName=(TextView) view.findViewById(R.id.fulldeviceName);
		topBack=(ImageView) view.findViewById(R.id.fullBack);
		fullChange=(LinearLayout) view.findViewById(R.id.tonomal);
		changeStream=(LinearLayout) view.findViewById(R.id.streamChange);
		startPTZ=(LinearLayout) view.findViewById(R.id.startPTZ);
		ptzImage=(ImageView) view.findViewById(R.id.ptzImage);
		fullVoiceImg=(ImageView) view.findViewById(R.id.fullVoiceImage);
		fullVoiceLin=(LinearLayout) view.findViewById(R.id.voiceLin);//音频开关
		fullStreamImg=(ImageView) view.findViewById(R.id.fullstreamImg);
		fullStreamText=(TextView) view.findViewById(R.id.fullstreamText);
		// Toggles native audio for this window and stores the new state under "ifOpen". Both the
		// portrait and fullscreen icons are updated so the two views agree.
		fullVoiceLin.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(ifOpenAudio){
					System.out.println("close audio");
					PlatFormMediaPlayer.JniCloseAudio(windowId, device.getDeviceOwner());
					ifOpenAudio=false;
					HfApplication.getInstance().saveBusinessDate("ifOpen", false);
					voiceImg.setImageResource(R.drawable.btn_liveview_voiceoff_nor);
					fullVoiceImg.setImageResource(R.drawable.btn_liveview_voice_off);
				}else{
					PlatFormMediaPlayer.JniOpenAudio(windowId, device.getDeviceOwner());
					ifOpenAudio=true;
					HfApplication.getInstance().saveBusinessDate("ifOpen", true);
					System.out.println("open audio");
					voiceImg.setImageResource(R.drawable.btn_liveview_voice_nor);
					fullVoiceImg.setImageResource(R.drawable.ico_liveview_voice_on_nor);
				}
			}
		});
		// Same switch as the proChangeStream case. For example, with StreamId 1 it closes the
		// current play, sets StreamId to 0, shows the hd labels, and about one second later
		// CHANGESTREAM rebuilds the video on the new stream.
		changeStream.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(isPlayer){
					if(StreamId==1){
						if(isRecording){
							stopRecord();
						}
						StreamId=0;
						// Clearing isPlayer and isconnectiong blocks the other controls until the
						// new stream decodes.
						isconnectiong=false;
						isPlayer=false;
						timeStart=false;
						System.out.println("CHANGESTREAM");
						PlatFormMediaPlayer.JniCloseVideoPlay(windowId, channelId, device.getDeviceOwner());
						proLin.setVisibility(View.GONE);
						if(ifOpenAudio){
							ifOpenAudio=false;
							HfApplication.getInstance().saveBusinessDate("ifOpen", false);
							voiceImg.setImageResource(R.drawable.btn_liveview_voiceoff_nor);
							fullVoiceImg.setImageResource(R.drawable.ico_liveview_voice_off_down);
						}
						setStreamImg();
						if(startptz){
							ptzImage.setImageResource(R.drawable.btn_liveview_full_ptz_nor);
							startptz=false;
						}
						new Thread(new Runnable() {
							
							@Override
							public void run() {
								try {
									// The CHANGESTREAM message is posted only after this
									// one-second wait following the close call.
									Thread.sleep(1000);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
								Message m=new Message();
								m.what=CHANGESTREAM;
								handler.sendMessage(m);
							}
						}).start();
					}else{
						if(isRecording){
							stopRecord();
						}
						StreamId=1;
						isconnectiong=false;
						isPlayer=false;
						timeStart=false;
						System.out.println("CHANGESTREAM");
						PlatFormMediaPlayer.JniCloseVideoPlay(windowId, channelId, device.getDeviceOwner());
						proLin.setVisibility(View.GONE);
						if(ifOpenAudio){
							ifOpenAudio=false;
							HfApplication.getInstance().saveBusinessDate("ifOpen", false);
							voiceImg.setImageResource(R.drawable.btn_liveview_voiceoff_nor);
							fullVoiceImg.setImageResource(R.drawable.ico_liveview_voice_off_down);
						}
						setStreamImg();
						if(startptz){
							ptzImage.setImageResource(R.drawable.btn_liveview_full_ptz_nor);
							startptz=false;
						}
						new Thread(new Runnable() {
							
							@Override
							public void run() {
								try {
									Thread.sleep(1000);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
								Message m=new Message();
								m.what=CHANGESTREAM;
								handler.sendMessage(m);
							}
						}).start();
					}
				}
			}
		});
		fullChange.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				changeProtect();
			}
		});
		return pop;
	}
	/**
	 * Inflates the fullscreen snapshot, record and talk controls. The talk button gets its own
	 * recorder on the same window and owner.
	 */
	private PopupWindow getLandRightPop(){
		View view=LayoutInflater.from(this).inflate(R.layout.land_right_pop, null);
		PopupWindow pop=new PopupWindow(view, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		fullCut=(ImageView) view.findViewById(R.id.fullCut);
		fullRecord=(ImageView) view.findViewById(R.id.fullRecord);
		fullVoiceBtn=(ShowTextRecordButton) view.findViewById(R.id.fullpressSpeak);
		fullVoiceBtn.setAudioRecord(new AudioRecorder(windowId, device.getDeviceOwner()));
		return pop;
	}
	
	
	/**
	 * 初始化视频
	 */
	protected void createVideo(final int mVideoWidth,final int mVideoHeight,int channelId,int StreamId) {
		// Marks a connection as in progress and turns the polling loop on. The GL view is sized to
		// the arguments: the container size in portrait, or the swapped screen size in fullscreen.
		isconnectiong=true;
		reConnVideoPlay=true;
		// The view is not attached here. reVideoPlay adds it to videoFra once JniVideoPlay
		// succeeds.
		video = new GLPlayView(this, windowId,mVideoWidth, mVideoHeight, handler,device.getDeviceId());
		video.getHolder().addCallback(this);
		// The player is given the handler, and decode, failure, stream-rate and snapshot events
		// arrive there as messages.
		mPlayer=new PlatFormMediaPlayer(handler);
		mPlayer.NativeCreateMediaPlayer(video, device.getDeviceId(), channelId, windowId,StreamId,
				device.getDeviceOwner());
		videoFra.setVisibility(View.VISIBLE);
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				// Retries until JniVideoPlay returns something other than -1, or until pause or an
				// exit path clears reConnVideoPlay. A -1 result leads to one more call and a 100
				// ms pause before the loop checks again.
				while(reConnVideoPlay){
					System.out.println("connect video play............");
					int result=PlatFormMediaPlayer.JniVideoPlay(windowId, "");
					if(result==-1){
						PlatFormMediaPlayer.JniVideoPlay(windowId, "");
						System.out.println("NOVIDEO.........................");
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}else {
					Message m=new Message();
					m.what=reVideoPlay;
					handler.sendMessage(m);
					// Clearing the flag and breaking out ends the loop after the single
					// reVideoPlay message.
					reConnVideoPlay=false;
					break;
				}
			   }
			}
		}).start();
		
	}
	 
	 	
	/**
	 * The surface callbacks do no work. Drawing goes through GLRenderer and
	 * PlatFormMediaPlayer.drawFrame.
	 */
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		
	}
	@Override
	public void surfaceCreated(final SurfaceHolder holder) {
		
		
	}
	
	
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		
		
	} 
	/**
	 * Wall-clock time for the top bar, refreshed once a second through TIMEREF.
	 */
	private String getNowTime(){
		SimpleDateFormat sDateFormat=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");     
		 return sDateFormat.format(new Date());  
	}
	
	/**
	 * In fullscreen, back only returns to portrait. In portrait the first press starts the exit,
	 * and ifexist makes later presses do nothing.
	 */
	@Override
	public void onBackPressed() {
		if(screenTag==1){
			changeProtect();
		}else{
		if(!ifexist){
			if(startptz){
				ptzImage.setImageResource(R.drawable.btn_livepri_control_nor);
				startptz=false;
			}
			ifexist=true;
			timeStart=false;
			reConnVideoPlay=false;
			// With no session and no connection in progress, there is nothing native to close: the
			// shared user of a cascaded device is logged out and the activity goes back at once.
			if(!isPlayer&&!isconnectiong){
				
		if(getTopPop.isShowing()){
			getTopPop.dismiss();
			}
				if(device.getDeviceOrder().equals("1")){
					PlatFormMediaPlayer.JniLoginOutSharedUser(device.getDeviceOwner());
				}
				super.onBackPressed();
			}else{
				// A running recording is stopped first so its file gets converted. The EXIST
				// message, about 500 ms later, closes the play and finishes.
				if(isRecording){
		    		stopRecord();
		    	}
				// The cutbg flag and the window id are stored in application storage before the
				// play is closed.
				HfApplication.getInstance().saveBusinessDate("cutbg", true);
			HfApplication.getInstance().saveBusinessDate("cutWin", windowId);
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					Message m=new Message();
					m.what=EXIST;
					handler.sendMessage(m);
				}
			}).start();
			}
			// The stored audio state is reset on every first exit from portrait, whichever branch
			// ran.
			HfApplication.getInstance().saveBusinessDate("ifOpen", false);
		}
	}
	}
	
	//读取localBitmap图片
	public void getLoacalBitmap(String url) {
		// try-with-resources closes the stream. A missing file throws FileNotFoundException, which
		// is printed, and bgBitmap keeps its previous value.
		try (FileInputStream fis = new FileInputStream(url)) {
			bgBitmap=BitmapFactory.decodeStream(fis);
		} catch (IOException e) { 
			e.printStackTrace();
		}
	}

	
	/**
	 * 响应OnClick事件
	 */
	@Override
	public void onClick(View v) {
		// Every view that uses this activity as its click listener is handled here. The record,
		// snapshot and PTZ cases ignore fast repeated taps through ButtonUtil.
		switch (v.getId()) {
		case R.id.startPTZ:
			// Uses the record button's id as the debounce key, as both record cases do, so a PTZ
			// tap right after a record tap is ignored too.
			if(!ButtonUtil.isFastDoubleClick(R.id.startRecord)){
				if(isPlayer){
				if(startptz){
					ptzImage.setImageResource(R.drawable.btn_liveview_full_ptz_nor);
					startptz=false;
					ToastUtils.showToast(this,  getStringResouce(R.string.video_play_cancle_ptz), Toast.LENGTH_SHORT);
				}else{
					ptzImage.setImageResource(R.drawable.btn_liveview_full_ptz_down);
					startptz=true;
					ToastUtils.showToast(this, getStringResouce(R.string.video_play_ptz), Toast.LENGTH_SHORT);
				}
			   }
			}
			break;
		case R.id.fullRecord:
			// Same toggle as the portrait record button. Both buttons change both icons, so the
			// two views stay in step.
			if(!ButtonUtil.isFastDoubleClick(R.id.startRecord)){
				if(isPlayer){
				if(isRecording){
		    		stopRecord();
		    	}else{
		    		startRecord();
		    	}
			}
			}
			break;
		case R.id.fullCut:
			// Plays the shutter sound, stores the "cutPage" flag and window id, then redraws one
			// frame. The outcome of a snapshot arrives as CUTSUCCESS or CUTFAILED.
			if(!ButtonUtil.isFastDoubleClick(R.id.cutPage)){
				if(isPlayer){
					shootSound();
					HfApplication.getInstance().saveBusinessDate("cutPage", true);
					HfApplication.getInstance().saveBusinessDate("cutWin", windowId);
					PlatFormMediaPlayer.drawFrame(video);
				}
			}
			break;
		case R.id.fullBack:
			// Exit from the fullscreen top bar. While playing, the close waits for EXIST about 500
			// ms later. Otherwise the popups are dismissed by hand and the activity goes back at
			// once.
			if(!ifexist){
				timeStart=false;
				ifexist=true;
				reConnVideoPlay=false;
				if(isPlayer){
					if(isRecording){
						stopRecord();
					}
					 
					HfApplication.getInstance().saveBusinessDate("cutbg", true);
					HfApplication.getInstance().saveBusinessDate("cutWin", windowId);
					new Thread(new Runnable() {
						
						@Override
						public void run() {
							try {
								Thread.sleep(500);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							Message m=new Message();
							m.what=EXIST;
							handler.sendMessage(m);
						}
					}).start();
				}else{
					if(getTopPop.isShowing()){
						getTopPop.dismiss();
					}
					if(fullTopPop.isShowing()){
						fullTopPop.dismiss();
					}
					if(fullRightPop.isShowing()){
						fullRightPop.dismiss();
					}
				if(device.getDeviceOrder().equals("1")){
					PlatFormMediaPlayer.JniLoginOutSharedUser(device.getDeviceOwner());
				}
					// Calls the base back behaviour directly, which skips this class's fullscreen
					// check and exit logic.
					super.onBackPressed();
				}
		    	
			}
			break;
		case R.id.videoBack:
			// Same exit flow as the portrait branch of onBackPressed, with the stored audio state
			// reset before anything else.
			if(!ifexist){
				HfApplication.getInstance().saveBusinessDate("ifOpen", false);
				timeStart=false;
		    ifexist=true;
		    reConnVideoPlay=false;
		    if(!isPlayer&&!isconnectiong){
		    	if(getTopPop.isShowing()){
		    		getTopPop.dismiss();
		    	}
		    	if(device.getDeviceOrder().equals("1")){
		    		PlatFormMediaPlayer.JniLoginOutSharedUser(device.getDeviceOwner());
		    	}
		    	super.onBackPressed();
		    }else{
		    	if(isRecording){
		    		stopRecord();
		    	}
		    
		    HfApplication.getInstance().saveBusinessDate("cutbg", true);
			HfApplication.getInstance().saveBusinessDate("cutWin", windowId);
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					Message m=new Message();
					m.what=EXIST;
					handler.sendMessage(m);
				}
			}).start();
		    }
		   }
		
		    break;
		case R.id.voiceOperate:
			// Audio can only be toggled while a stream is playing.
			if(isPlayer){
			if(ifOpenAudio){
				System.out.println("close audio");
				PlatFormMediaPlayer.JniCloseAudio(windowId, device.getDeviceOwner());
				ifOpenAudio=false;
				HfApplication.getInstance().saveBusinessDate("ifOpen", false);
				voiceImg.setImageResource(R.drawable.btn_liveview_voiceoff_nor);
				fullVoiceImg.setImageResource(R.drawable.btn_liveview_voice_off);
			}else{
				PlatFormMediaPlayer.JniOpenAudio(windowId, device.getDeviceOwner());
				ifOpenAudio=true;
				HfApplication.getInstance().saveBusinessDate("ifOpen", true);
				System.out.println("open audio");
				voiceImg.setImageResource(R.drawable.btn_liveview_voice_nor);
				fullVoiceImg.setImageResource(R.drawable.ico_liveview_voice_on_nor);
			}
		}
			break;
		case R.id.proChangeStream:
			// Same stream switch as the one in the fullscreen popup: close, reset flags and audio,
			// flip StreamId, then CHANGESTREAM rebuilds the video after about one second.
			if(isPlayer){
			if(StreamId==1){
				if(isRecording){
					stopRecord();
				}
				StreamId=0;
				isconnectiong=false;
				isPlayer=false;
				timeStart=false;
				System.out.println("CHANGESTREAM");
				PlatFormMediaPlayer.JniCloseVideoPlay(windowId, channelId, device.getDeviceOwner());
				proLin.setVisibility(View.GONE);
				if(ifOpenAudio){
					ifOpenAudio=false;
					HfApplication.getInstance().saveBusinessDate("ifOpen", false);
					voiceImg.setImageResource(R.drawable.btn_liveview_voiceoff_nor);
					fullVoiceImg.setImageResource(R.drawable.ico_liveview_voice_off_down);
				}
				if(startptz){
					ptzImage.setImageResource(R.drawable.btn_liveview_full_ptz_nor);
					startptz=false;
				}
				setStreamImg();
				new Thread(new Runnable() {
					
					@Override
					public void run() {
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						Message m=new Message();
						m.what=CHANGESTREAM;
						handler.sendMessage(m);
					}
				}).start();
				
			}else{
				if(isRecording){
					stopRecord();
				}
				StreamId=1;
				isconnectiong=false;
				isPlayer=false;
				timeStart=false;
				System.out.println("CHANGESTREAM");
				PlatFormMediaPlayer.JniCloseVideoPlay(windowId, channelId, device.getDeviceOwner());
				proLin.setVisibility(View.GONE);
				if(ifOpenAudio){
					ifOpenAudio=false;
					HfApplication.getInstance().saveBusinessDate("ifOpen", false);
					voiceImg.setImageResource(R.drawable.btn_liveview_voiceoff_nor);
					fullVoiceImg.setImageResource(R.drawable.ico_liveview_voice_off_down);
				}
				if(startptz){
					ptzImage.setImageResource(R.drawable.btn_liveview_full_ptz_nor);
					startptz=false;
				}
				setStreamImg();
				new Thread(new Runnable() {
					
					@Override
					public void run() {
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						Message m=new Message();
						m.what=CHANGESTREAM;
						handler.sendMessage(m);
					}
				}).start();
			}
			}
			break;
		case R.id.refreshImg:
			// The refresh button only appears after the second connection failure in a row.
			// Tapping it hides the button and rebuilds the video at the size for the current mode.
			refreshLin.setVisibility(View.GONE);
			if(screenTag==0){
				
				videoFra.removeView(video);
				proLin.setVisibility(View.VISIBLE);
				createVideo(mVideoWidth, mVideoHeight,channelId,StreamId);
			}else{
				videoFra.removeView(video);
				proLin.setVisibility(View.VISIBLE);
				createVideo(Height, Width,channelId,StreamId);
			}
			break;
		case R.id.playBackLin:
			// Leaves for recorded playback. When idle, only a cascaded device needs the
			// shared-user logout, done off the main thread. When playing, a worker waits 200 ms,
			// closes the play and logs out before TOPLAYBACK starts the playback screen.
			if(!ifexist){
				if(startptz){
					ptzImage.setImageResource(R.drawable.btn_livepri_control_nor);
					startptz=false;
				}
				ifexist=true;
				timeStart=false;
				reConnVideoPlay=false;
				if(!isPlayer&&!isconnectiong){
			if(getTopPop.isShowing()){
				getTopPop.dismiss();
				}
					if(device.getDeviceOrder().equals("1")){
						new Thread(new Runnable() {
							@Override
							public void run() {
								PlatFormMediaPlayer.JniLoginOutSharedUser(device.getDeviceOwner());
								Message m=new Message();
								m.what=TOPLAYBACK;
								handler.sendMessage(m);
							}
						}).start();
						
					}else{
						Message m=new Message();
						m.what=TOPLAYBACK;
						handler.sendMessage(m);
					}
				}else{
					if(isRecording){
						stopRecord();
					}
					
					HfApplication.getInstance().saveBusinessDate("cutbg", true);
			    	HfApplication.getInstance().saveBusinessDate("cutWin", windowId);
			    	new Thread(new Runnable() {
						
						@Override
						public void run() {
							try {
								Thread.sleep(200);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							PlatFormMediaPlayer.JniCloseVideoPlay(windowId, channelId, device.getDeviceOwner());
							if(device.getDeviceOrder().equals("1")){
								PlatFormMediaPlayer.JniLoginOutSharedUser(device.getDeviceOwner());
							}
							Message m=new Message();
			    			m.what=TOPLAYBACK;
			    			handler.sendMessage(m);
						}
					}).start();
				}
				HfApplication.getInstance().saveBusinessDate("ifOpen", false);
			}
			break;
		case R.id.preright://全屏+横屏
			// Fullscreen is offered only while a stream is playing and the screen is in portrait.
			if(isPlayer&&screenTag==0){
			changeLandscpae();
			}
			break;
		case R.id.startRecord:
			if(!ButtonUtil.isFastDoubleClick(R.id.startRecord)){
				if(isPlayer){
				if(isRecording){
		    		stopRecord();
		    	}else{
		    		startRecord();
		    	}
			}
			}
			break;
		case R.id.cutPage:
			if(!ButtonUtil.isFastDoubleClick(R.id.cutPage)){
				if(isPlayer){
					shootSound();
					HfApplication.getInstance().saveBusinessDate("cutPage", true);
					HfApplication.getInstance().saveBusinessDate("cutWin", windowId);
					PlatFormMediaPlayer.drawFrame(video);
				}
			}
			break;
		case R.id.viewLin:
			// In fullscreen the top bar is forced on, while the two fullscreen popups each switch
			// between shown and hidden.
			if(screenTag==1){
				if(!getTopPop.isShowing()){
					getTopPop.showAtLocation(videoLin, Gravity.TOP, 0, 50);
				}
				if(fullTopPop.isShowing()){
					fullTopPop.dismiss();
				}else{
					fullTopPop.showAtLocation(videoLin, Gravity.TOP, 0, 0);
				}
				if(fullRightPop.isShowing()){
					fullRightPop.dismiss();
				}else{
					fullRightPop.showAtLocation(videoLin, Gravity.BOTTOM, 0,50);
				}
			}
			break;

		default:
			break;
		}
		
	}
	/**
	 * Updates the labels in both the portrait and fullscreen views, so call it after every change
	 * of StreamId.
	 */
	private void setStreamImg(){
		if(StreamId==0){
			proImg.setImageResource(R.drawable.btn_liveview_hd_nor);
			proText.setText(getStringResouce(R.string.hd));
			fullStreamImg.setImageResource(R.drawable.ico_liveview_hd);
			fullStreamText.setText(getStringResouce(R.string.hd));
		}else{
			proImg.setImageResource(R.drawable.btn_liveview_bd_nor);
			proText.setText(getStringResouce(R.string.bd));
			fullStreamImg.setImageResource(R.drawable.ico_liveview_bd);
			fullStreamText.setText(getStringResouce(R.string.bd));
		}
	}
	/**
	 * 开始录像
	 */
	private void startRecord() {
		// Marks recording before the file name is made. The name is stored under "thumbName" with
		// the "thubmills" flag and the window id, and a frame is drawn before the native recorder
		// starts writing dirPath plus the name plus .h264.
		ToastUtils.showToast(this, getStringResouce(R.string.preview_record_start), Toast.LENGTH_SHORT); 
		startRecord.setBackgroundResource(R.drawable.btn_liveview_recode_down);
		fullRecord.setBackgroundResource(R.drawable.btn_liveview_full_recode_down);
		isRecording=true; 
		// stopRecord converts the file from this same directory, so the two paths must stay the
		// same.
		dirPath=Environment.getExternalStorageDirectory().getPath()+"/raindrops/"+"h264/";
		FileUtil.getDir(dirPath);
		//视频文件名  
		 orginStreamName="thum_"+getCurrentTime();
		 HfApplication.getInstance().saveBusinessDate("thumbName", orginStreamName);
		 HfApplication.getInstance().saveBusinessDate("thubmills", true);
		 HfApplication.getInstance().saveBusinessDate("cutWin", windowId);
		System.out.println("11111111111111111111111");
		PlatFormMediaPlayer.drawFrame(video);
		System.out.println("22222222222222222222222");
		PlatFormMediaPlayer.JniVideoPlayerStartRecord(windowId, dirPath+orginStreamName+".h264");
		System.out.println("3333333333333333333333");
		// The counter starts at Count 0, because the last stopTimeCount reset it.
		startTimeCount();
		timeNow.setVisibility(View.GONE);
		recordTimeLin.setVisibility(View.VISIBLE);
	}
	/**
	 * Calendar months start at 0, hence the +1. Every field but the year is padded to two digits
	 * by formatTime.
	 */
	public String getCurrentTime() {
		Calendar c = Calendar.getInstance();
		return "" + c.get(Calendar.YEAR) + "-" + this.formatTime(c.get(Calendar.MONTH) + 1)
					+ "-" + this.formatTime(c.get(Calendar.DAY_OF_MONTH)) + "!" + this.formatTime(c.get(Calendar.HOUR_OF_DAY))
					+ "," + this.formatTime(c.get(Calendar.MINUTE)) + "," + this.formatTime(c.get(Calendar.SECOND));
	}
	/**
	 * Pads one-digit values with a leading zero: 5 becomes "05", while 10 and 59 are unchanged.
	 */
	private String formatTime(int t) {
		return t >= 10 ? "" + t : "0" + t;
	}
	
	/**
	 * 停止录像
	 */ 
	private void stopRecord(){
		// Stops the counter before the native recorder, then turns the .h264 file into an .mp4
		// with the same base name on a worker thread. If the conversion returns a negative value,
		// the thumbnail .jpeg, the .h264 file and the image's database row are removed.
		ToastUtils.showToast(this, getStringResouce(R.string.preview_record_stop), Toast.LENGTH_SHORT);
		startRecord.setBackgroundResource(R.drawable.btn_liveview_recode_nor);
		fullRecord.setBackgroundResource(R.drawable.btn_liveview_full_recode_nor);
		isRecording=false;
		stopTimeCount();
		PlatFormMediaPlayer.JniVideoPlayerStopRecord(windowId);
		timeNow.setVisibility(View.VISIBLE);
		recordTimeLin.setVisibility(View.GONE);
		
		 
		final String dPath=Environment.getExternalStorageDirectory().getPath()+"/raindrops/"+"video/";
		final String imgPath=Environment.getExternalStorageDirectory().getPath()+"/raindrops/"+"image/";
		final String h264=Environment.getExternalStorageDirectory().getPath()+"/raindrops/"+"h264/";
		FileUtil.getDir(dPath);
		//new出来的视频名称跟h264文件名相同，格式为mp4
		HfApplication.getInstance().saveBusinessDate("photoFresh", true);
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				
				// Reads dirPath and orginStreamName from the fields when the thread runs, not when
				// stopRecord was called.
				int result=PlatFormMediaPlayer.JniToMp4File(dirPath+orginStreamName+".h264", dPath+orginStreamName+".mp4");
				if(result<0){
					File file=new File(imgPath+orginStreamName+".jpeg");
					File file1=new File(h264+orginStreamName+".h264");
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
	 * Cancels and nulls the task and timer so startTimeCount can build new ones. If they are
	 * already null, the exception is caught and printed, and Count is still reset to 0.
	 */
	private void stopTimeCount(){
		try {
			task.cancel();
			task=null;
			timer.cancel();
			timer.purge();
			timer=null;
		} catch (Exception e) {
			e.printStackTrace();
		}
		Count=0;
	}
	@Override
	protected void onPause() {
		// Leaving the screen turns PTZ off and stops the clock and polling loops. An active or
		// connecting session stops any recording and clears both flags; PAUSEPLAYER, posted about
		// 50 ms later, closes the native play.
		if(startptz){
			ptzImage.setImageResource(R.drawable.btn_livepri_control_nor);
			startptz=false;
		}
		timeStart=false;
		reConnVideoPlay=false;
		if(isPlayer||isconnectiong){
			if(isRecording){
				stopRecord();
			}
			// With both flags cleared, onRestart rebuilds the video when the user returns.
			isPlayer=false;
			isconnectiong=false;
			
			HfApplication.getInstance().saveBusinessDate("cutbg", true);
	    	HfApplication.getInstance().saveBusinessDate("cutWin", windowId);
	    	
	    	new Thread(new Runnable() {
				
				@Override
				public void run() {
					try {
						Thread.sleep(50);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					Message m=new Message();
	    			m.what=PAUSEPLAYER;
	    			handler.sendMessage(m);
				}
			}).start();
		}
		super.onPause();
	}
	/**
	 * All UI updates triggered by native callbacks and worker threads go through this one handler,
	 * so flags and views are only changed on its looper.
	 */
	class MyHandler extends Handler {

		private MyHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// The first decoded frame ends the connecting state. The playing UI, the clock thread
			// and the connection-type label are only started while this activity is on top; the
			// retry counter is reset in any case.
			case Consts.DECODESUCCESS:
				isconnectiong=false;
				System.out.println("decode success");
				if(getTopActivity(VideoPlayerActivity.this).equals("com.pellarel.rain.ui.VideoPlayerActivity")){
					getTopPop.showAtLocation(videoLin, Gravity.TOP, 0, 50);
				proLin.setVisibility(View.GONE);
				isPlayer=true;
				timeStart=true;
				TimeThread thread=new TimeThread();
				new Thread(thread).start();
				int result=PlatFormMediaPlayer.JniGetStreamConnType(windowId, device.getDeviceOwner());
				setConnType(result);
				}
				reConnectTime=0;
				break;
			// Tears the session down the same way a stream switch does. For example, the first
			// failure makes reConnectTime 1, which is below 2, so RECONNECT rebuilds after 1.5 s.
			// A second failure in a row makes it 2, resets it and shows the refresh button.
			case Consts.CONNVIDEOFAILED://连接失败
				if(isRecording){
					stopRecord();
				}
				isconnectiong=false;
				isPlayer=false;
				timeStart=false;
				System.out.println("CONNVIDEOFAILED");
				PlatFormMediaPlayer.JniCloseVideoPlay(windowId, channelId, device.getDeviceOwner());
				proLin.setVisibility(View.GONE);
				if(ifOpenAudio){
					ifOpenAudio=false;
					HfApplication.getInstance().saveBusinessDate("ifOpen", false);
					voiceImg.setImageResource(R.drawable.btn_liveview_voiceoff_nor);
					fullVoiceImg.setImageResource(R.drawable.ico_liveview_voice_off_down);
				}
				if(startptz){
					ptzImage.setImageResource(R.drawable.btn_liveview_full_ptz_nor);
					startptz=false;
				}
				reConnectTime++;
				System.out.println("reconnect:::"+reConnectTime);
				if(reConnectTime<2){
					Runnable retry=new Runnable() {
						
						@Override
						public void run() {
							try {
								Thread.sleep(1500);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							Message m=new Message();
			    			m.what=RECONNECT;
			    			handler.sendMessage(m); 
						}
					};
					new Thread(retry).start();
				}else{
					reConnectTime=0;
					ToastUtils.showToast(VideoPlayerActivity.this, getStringResouce(R.string.connect_video_failure), Toast.LENGTH_LONG);
					refreshLin.setVisibility(View.VISIBLE);
				}
				
				break;
			// Close sent by onPause. It hides every popup and closes the native play, and logs out
			// a cascaded device so onRestart can log in again.
			case PAUSEPLAYER:
				if(startptz){
					ptzImage.setImageResource(R.drawable.btn_liveview_full_ptz_nor);
					startptz=false;
				}
				if(getTopPop.isShowing()){
		    			getTopPop.dismiss();
		    		}
				if(fullRightPop.isShowing()){
					fullRightPop.dismiss();
		    		}
				if(fullTopPop.isShowing()){
					fullTopPop.dismiss();
		    		}
				PlatFormMediaPlayer.JniCloseVideoPlay(windowId, channelId, device.getDeviceOwner());
				if(device.getDeviceOrder().equals("1")){
					PlatFormMediaPlayer.JniLoginOutSharedUser(device.getDeviceOwner());
				}
				break;
			// Rebuilds the video on the new StreamId at the size for the current orientation,
			// removing the old view first.
			case CHANGESTREAM:
				if(screenTag==0){
					videoFra.removeView(video);
					proLin.setVisibility(View.VISIBLE);
					createVideo(mVideoWidth, mVideoHeight,channelId,StreamId);
				}else{
					videoFra.removeView(video);
					proLin.setVisibility(View.VISIBLE);
					createVideo(Height, Width,channelId,StreamId);
				}
				break;
			// Automatic retry after a failure, with the same rebuild as CHANGESTREAM.
			case RECONNECT:
				if(screenTag==0){
					videoFra.removeView(video);
					proLin.setVisibility(View.VISIBLE);
					createVideo(mVideoWidth, mVideoHeight,channelId,StreamId);
				}else{
					videoFra.removeView(video);
					proLin.setVisibility(View.VISIBLE);
					createVideo(Height, Width,channelId,StreamId);
				}
				break;
			case PLAYSUBDEVICE:
				// Only reached after the first login in onCreate, when the screen is still
				// portrait, so the container size is used.
				createVideo(mVideoWidth, mVideoHeight,channelId,StreamId);
				break;
			case reVideoPlay:
				// Adds the view only after JniVideoPlay has succeeded. It also gets the touch
				// listener that reads PTZ gestures and fullscreen taps.
				videoFra.addView(video);
				video.setOnTouchListener(VideoPlayerActivity.this);
				break;
			case TIMEREF:
				timeNow.setText(getNowTime());
				break;
			case SECOND:
				// Each tick is 100 ms. For example Count 754 gives totalSec 75 and tenths 4, so
				// mai 1 and sec 15, and the label shows 01:15:4.
				Count++;
				int totalSec = 0,yunshu=0;
				if(settingTimerNuit==SETTING_100MILLISECOND_ID){
					totalSec=(int)(Count/10);
					yunshu=(int) (Count%10);
				}
				int mai = totalSec/60;
				int sec = totalSec%60;
				//设置显示时间内容
				String timems;
				try {
					if(settingTimerNuit==SETTING_100MILLISECOND_ID){
						timems = String.format("%1$02d:%2$02d:%3$d", mai,sec,yunshu);
						recordTime.setText(timems);
					}
				} catch (Exception e) { 
					e.printStackTrace();
				}
				break;
				//decode speed
			case Consts.UPDATASTREAM:
				// msg.obj holds the current stream rate sent by the player, shown in kb/s.
				data.setText(msg.obj+"kb/s");
				break;
			case EXIST:
				// Final step of a delayed exit: hides the popups, closes the native play, logs out
				// a cascaded device, then finishes.
				if(startptz){
					ptzImage.setImageResource(R.drawable.btn_liveview_full_ptz_nor);
					startptz=false;
				}
		    		if(getTopPop.isShowing()){
		    			getTopPop.dismiss();
		    		}
		    		if(fullRightPop.isShowing()){
						fullRightPop.dismiss();
			    		}
					if(fullTopPop.isShowing()){
						fullTopPop.dismiss();
			    		}
				System.out.println("close exist....................");
				PlatFormMediaPlayer.JniCloseVideoPlay(windowId, channelId, device.getDeviceOwner());
				if(device.getDeviceOrder().equals("1")){
					PlatFormMediaPlayer.JniLoginOutSharedUser(device.getDeviceOwner());
				}
				finish();
				break;
			case TOPLAYBACK:
				// Opens the recorded-video screen for the same device with channel 0, then
				// finishes this one.
				Intent i=new Intent(VideoPlayerActivity.this, RecodVideoPlayerActivity.class);
				i.putExtra("deviceId",device.getDeviceId());
				i.putExtra("deviceName", device.getDeviceName());
				i.putExtra("channels",0);
				i.putExtra("deviceIp", device.getDeviceIp());
				i.putExtra("deviceOwner", device.getDeviceOwner());
				startActivity(i);
				finish();
				break;
			case LOADIMAGE:
				// Nothing happens when the loader could not decode a bitmap.
				if(bgBitmap!=null){
					videoLin.setBackgroundDrawable(new BitmapDrawable(bgBitmap));
				}
				break;
				
			case REFRESHPOP:
				// Brings back the popups for the current mode, but only while a stream is playing.
				if(isPlayer){
					if(screenTag==1){
						if(!fullTopPop.isShowing()){
							fullTopPop.showAtLocation(videoLin, Gravity.TOP, 0, 0);
						}
						if(!fullRightPop.isShowing()){
							fullRightPop.showAtLocation(videoLin, Gravity.BOTTOM, 0,50);
						}
					}else{
						if(!getTopPop.isShowing()){
							getTopPop.showAtLocation(videoLin, Gravity.TOP, 0, 50);
						}
					}
				}
				
				break;
			case Consts.CUTSUCCESS:
				// The player sends the snapshot as an ImageInfo. The device name is added before
				// it is saved to the database.
				ImageInfo image=(ImageInfo) msg.obj;
				image.setdName(device.getDeviceName());
				HfApplication.getInstance().getDBOperate().addImage(image);
				ToastUtils.showToast(VideoPlayerActivity.this, getStringResouce(R.string.preview_cut_success), Toast.LENGTH_SHORT);
				break;
			case Consts.CUTFAILED:
				ToastUtils.showToast(VideoPlayerActivity.this, getStringResouce(R.string.preview_cut_failed), Toast.LENGTH_SHORT);
				break;
			default:
				break;
			}
		}
	}
	/**
	 * Posts TIMEREF about once a second while timeStart is true. After timeStart is cleared, the
	 * loop ends when its current sleep is over.
	 */
	class TimeThread implements Runnable {

		@Override
		public void run() {

			while (timeStart) {
				Message m=new Message();
			      m.what=TIMEREF;
			      handler.sendMessage(m);
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
}
	/**
	 * Reads gestures on the video view. In fullscreen a touch-down records the start point, a drag
	 * of more than 50 px starts one PTZ move along the larger axis, and the release either stops
	 * that move or, if it moved less than 20 px on each axis, is taken as a tap that switches the
	 * popups.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		//判断是何种触控事件
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_MOVE:
            	if(startptz&&device.getDeviceId().startsWith("52")){
            		scalX1=Math.abs((int)event.getX());
					scalY1=Math.abs((int)event.getY());
					tempX=scalX1-scalX0;
					tempY=scalY1-scalY0;
					// A horizontal move needs the x offset to beat the y offset and exceed 50 px.
					// For example, down at (100,200) and move to (180,220) gives tempX 80 and
					// tempY 20, which starts a move to the right and sets ptzAction to 4.
					if(Math.abs(tempX)>Math.abs(tempY)&&Math.abs(tempX)>50){//判断为左右
						if(tempX>0){//向右
							// currentPTZ makes sure only one start command is sent per drag,
							// however many move events follow.
							if(!currentPTZ){
								System.out.println("向右 id::"+device.getDeviceId()+" chann::"+channelId+" action::7");
								PlatFormMediaPlayer.JniPTZCmdControl(device.getDeviceId(), channelId, Consts.PTZCONTROLTYPE_RIGHT_START, device.getDeviceOwner());
								currentPTZ=true;
								ptzAction=4;
							}
						}else{//向左
							if(!currentPTZ){
							System.out.println("向左");
							PlatFormMediaPlayer.JniPTZCmdControl(device.getDeviceId(), channelId, Consts.PTZCONTROLTYPE_LEFT_START, device.getDeviceOwner());
							currentPTZ=true;
							ptzAction=3;
							}
						}
					}else if(Math.abs(tempX)<Math.abs(tempY)&&Math.abs(tempY)>50){//判断为上下
						// Screen y grows downward, so a negative tempY is a drag upward.
						if(tempY<0){//上
							if(!currentPTZ){
							System.out.println("向上");
							PlatFormMediaPlayer.JniPTZCmdControl(device.getDeviceId(), channelId, Consts.PTZCONTROLTYPE_UP_START, device.getDeviceOwner());
							currentPTZ=true;
							ptzAction=1;
							}
						}else{//下
							if(!currentPTZ){
							System.out.println("向下");
							PlatFormMediaPlayer.JniPTZCmdControl(device.getDeviceId(), channelId, Consts.PTZCONTROLTYPE_DOWN_START, device.getDeviceOwner());
							currentPTZ=true;
							ptzAction=2;
							}
						}
					}
            	}
			break;
		case MotionEvent.ACTION_UP:
			// Releases in portrait are ignored, because the start point is only recorded in
			// fullscreen.
			if(screenTag!=0){
			if(Math.abs(Math.abs((int)event.getX())-scalX0)<20&&Math.abs(Math.abs((int)event.getY())-scalY0)<20){
				System.out.println("根据坐标判断为单击操作:::");
				if(!getTopPop.isShowing()){
					getTopPop.showAtLocation(videoLin, Gravity.TOP, 0, 50);
				}
				if(fullTopPop.isShowing()){
					fullTopPop.dismiss();
				}else{
					fullTopPop.showAtLocation(videoLin, Gravity.TOP, 0, 0);
				}
				if(fullRightPop.isShowing()){
					fullRightPop.dismiss();
				}else{
					fullRightPop.showAtLocation(videoLin, Gravity.BOTTOM, 0,50);
				}
			}else{
				// A release that was not a tap sends the stop for the direction that was started,
				// then clears ptzAction so it can't be stopped twice.
				if(currentPTZ){
					currentPTZ=false;
					if(ptzAction==1){//上 stop
						PlatFormMediaPlayer.JniPTZCmdControl(device.getDeviceId(), channelId, Consts.PTZCONTROLTYPE_UP_STOP, device.getDeviceOwner());
						System.out.println("~~~~up stop");
						ptzAction=-1;
					}else if(ptzAction==2){//下 stop
						PlatFormMediaPlayer.JniPTZCmdControl(device.getDeviceId(), channelId, Consts.PTZCONTROLTYPE_DOWN_STOP, device.getDeviceOwner());
						System.out.println("~~~~down stop");
						ptzAction=-1;
					}else if(ptzAction==3){//左 stop
						PlatFormMediaPlayer.JniPTZCmdControl(device.getDeviceId(), channelId, Consts.PTZCONTROLTYPE_LEFT_STOP, device.getDeviceOwner());
						System.out.println("~~~~left stop");
						ptzAction=-1;
					}else if(ptzAction==4){//右 stop
						PlatFormMediaPlayer.JniPTZCmdControl(device.getDeviceId(), channelId, Consts.PTZCONTROLTYPE_RIGHT_STOP, device.getDeviceOwner());
						System.out.println("~~~~right stop");
						ptzAction=-1;
					}
				}
			}
			
			}
			break;
		case MotionEvent.ACTION_DOWN:
            //获得当前的坐标(相对页面)
			if(screenTag!=0){
				scalX0=Math.abs((int)event.getX());
				scalY0=Math.abs((int)event.getY());
				System.out.println("downX::"+scalX0);
				System.out.println("downY::"+scalY0);
			}
            break;

		default:
			break;
		}
		// Returning true consumes the touch-down, so this view keeps getting the move and release
		// events of the same gesture.
		return true; 
	}
	
}

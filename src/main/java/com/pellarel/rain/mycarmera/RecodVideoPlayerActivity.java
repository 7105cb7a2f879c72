/*
 * Plays back one day of recordings from one channel of a remote device, with a draggable timeline,
 * snapshots, local recording and channel and date switching. onCreate reads the device details
 * from the intent, builds three popups and a player for channel 0, then a worker thread shows the
 * popups and searches today's recordings. Search results come back to the UI thread as handler
 * messages: GETRECORDTIME fills recordTimes, GETRECORDOVER turns them into timeline blocks and
 * posts PLAYRECORDSTREAM to start the first segment, and GETCURRTIME moves the timeline and keeps
 * the stream going. The flags isPlayer, isConnecting, isClose, isChangeChannel and isRecod are
 * shared by UI and worker threads and decide which stop and start steps run. Channel and date
 * changes stop the stream, wait in ChangeChannel, then call createVideo and search again.
 */
package com.pellarel.rain.mycarmera;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.pellarel.rain.config.Consts;
import com.pellarel.PlatForm.PlatFormMediaPlayer;
import com.pellarel.comparator.RecordLatestSortComprator;
import com.pellarel.rain.base.HfApplication;
import com.pellarel.rain.bean.ImageInfo;
import com.pellarel.rain.bean.RecordTimeBean;
import com.pellarel.rain.bean.TVideoFile;
import com.pellarel.rain.db.DAO;
import com.pellarel.rain.ui.BaseActivity;
import com.pellarel.rain.util.ButtonUtil;
import com.pellarel.rain.util.DebugUtil;
import com.pellarel.rain.util.DialogUtil;
import com.pellarel.rain.util.FileUtil;
import com.pellarel.rain.util.ToastUtils;
import com.pellarel.smallraindrops.again.R;
import com.xc.hdscreen.view.GLPlayView;
import com.xc.hdscreen.view.ScalePanel;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * ScalePanel callbacks seek within the stream and OnClickListener serves the popup controls; the
 * SurfaceHolder callbacks below have empty bodies.
 */
public class RecodVideoPlayerActivity extends BaseActivity implements ScalePanel.OnValueChangeListener, OnClickListener, SurfaceHolder.Callback {
	private DAO dao ;
	private LinearLayout pageContent;
	private PopupWindow timePop;
	private PopupWindow topPop;
	private PopupWindow rightPop;
	
	
	private ScalePanel scalePanel;
	private ImageView streamData;
	private ImageView recodStreamPause;
	private ImageView recodStreamCut;
	private ImageView recodStreamRecod;
	private ImageView recodStreamStop;
	private FrameLayout videoFrame;
	
	
	private MyHandler handler;
	private Calendar mCalendar;
	private GLPlayView video;
	
	private ImageView topBack;
	private TextView popTitle;
	private TextView channTitle;
	private ProgressBar loadingBar;
	
	private ListView channelListView;
	private ImageView channelShowIcon;
	
	private int screenWidth;
	private int screenHeight;
	private ProgressDialog pdialog ;
	private int deviceModle=0;
	/**
	 * Timeline blocks built from recordTimes in GETRECORDOVER and handed to scalePanel; each new
	 * search clears them first.
	 */
	List<TVideoFile> data = new ArrayList<TVideoFile>();
	private int channels;
	private ChannelAdapter adapter;
	private String deviceId="";
	private String deviceName="";
	
	private boolean ifChannelShow = false;
	/**
	 * The one playback window id; every native call in this class passes it, and it is also saved
	 * as cutWin before a frame is drawn.
	 */
	private int winId=1;
	/**
	 * Zero-based channel index; CH titles show it plus one. CHANGECHANEL does nothing while it is
	 * still -1.
	 */
	private int channelId=-1;//current 是哪一个捅或者通道
	private  boolean isPause=false;
	private  boolean isPlayer=false;
	private  boolean isRecod=false;
	/**
	 * Set before a deliberate stop. CONNVIDEOFAILED then only clears it rather than stopping the
	 * stream a second time.
	 */
	private  boolean isClose =false;
	/**
	 * Starts true, so channel buttons are refused until the first connect or search result clears
	 * it.
	 */
	private  boolean isChangeChannel=true;//是否切换通道的过程中
	/**
	 * True from createVideo until DECODESUCCESS, a failure or no-record message, or a finished
	 * stop thread clears it; close paths treat it like isPlayer so a pending connection can be
	 * stopped.
	 */
	private  boolean isConnecting=false;
	
	
	private String orginStreamName="";
	private String dirPath="";
	private PlatFormMediaPlayer mPlayer;
	
	/**
	 * Filled by one or more GETRECORDTIME messages for the day and read by GETRECORDOVER; its
	 * first entry is the segment that plays first.
	 */
	private List<RecordTimeBean> recordTimes = new ArrayList<RecordTimeBean>();
	
	private String deviceIp="";
	private String userName="";
	
	private int maxchannelId=0;
	
	private int fileType=4;
	private static final String TAG = "---RecodVideoPlayerActivity---" ;	
	
	/**
	 * Stream time in ms at the last start, seek or continue; GETCURRTIME measures elapsed playback
	 * from it to decide when to ask for more data.
	 */
	private long currentStream =0;
	/**
	 * Set by a timeline seek. While set, GETCURRTIME moves the timeline only when the reported
	 * time passes mCalendar, so reports from before the jump do not pull it back.
	 */
	private boolean isSkip=false;
	private int StreamId=1;
	private String deviceOwner="";
	
	/**
	 * A CHANGECHANNEL message starts ChangeChannel; that thread later posts CHANGECHANEL (2908), a
	 * different constant.
	 */
	private static final int CHANGECHANNEL=0X1267;
	private static final int CLOSE=2229;
	private static final int CHANGECHANEL = 2908;
	private static final int RECORDSTREAMTEMP=10;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.recodevideo_layout);
	
		// getplixes must run before createVideo because GLPlayView is sized from screenWidth and
		// screenHeight, and initWedget creates the handler and popup widgets that createVideo and
		// initToListener use.
		getplixes();
		initWedget();
		initToListener();
		scalePanel.setValueChangeListener(this);
		mCalendar = Calendar.getInstance(Locale.getDefault());
		userName= HfApplication.getInstance().getPreference("userName");
		
		Intent i = getIntent();
		deviceId=i.getStringExtra("deviceId");
		deviceName=i.getStringExtra("deviceName");
		deviceModle=i.getIntExtra("channels", 0);
		deviceIp=i.getStringExtra("deviceIp");
		deviceOwner=i.getStringExtra("deviceOwner");
		
		// Zero for single-channel models and -1 for unmatched ones; every channel-list path checks
		// channels>0, so both cases hide the right popup.
		channels=getChannels(deviceModle);
		popTitle.setText(deviceName);
		adapter = new ChannelAdapter();
		channelListView.setAdapter(adapter);
		
		// Playback always opens on the first channel; the title shows it as CH1.
		channelId=0;
		channTitle.setText("CH"+(channelId+1));
		
		createVideo(channelId);
		pageContent.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showPop();
			}
		});
		
		// The popups are shown through message 520 after a 500 ms sleep, after onCreate has
		// returned, and the day search then runs on this same worker thread.
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					Thread.sleep(500);
				} catch (Exception e2) {
					e2.printStackTrace();
				}
				Message m = new Message();
				m.what=520;
				handler.sendMessage(m);
				// A fresh Calendar, so the time-of-day changes made by getTime do not touch
				// mCalendar.
				Calendar c = Calendar.getInstance();
				getRecordInfo(c);
			}
		}).start();;
		
	}

	/**
	 * Runs on a worker thread and reports only through handler messages: a negative request result
	 * or a null response posts 2761, an empty response posts 2760, anything else posts 2759 with
	 * the raw text. Both lists are cleared first so results for a new day or channel start empty;
	 * the clearing is posted to the UI thread, which fills and draws them, ahead of those messages.
	 */
	private void getRecordInfo(Calendar c) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				recordTimes.clear();
				data.clear();
			}
		});
		
		// Start must be read before end because both calls set fields on the same Calendar c.
		long startTime=getTime(c, "00", "00", "00");
		long endTime=getTime(c, "23", "59", "59");

		System.out.println("startTime:::::::::::::::::"+startTime);
		System.out.println("endTime::::::::::::::::::::::"+endTime);
		// A negative result means the search request itself failed, so no response is read.
		int ret =PlatFormMediaPlayer.JniGetRecordSearchReq(deviceId, channelId, startTime+"", endTime+"", fileType,userName);
		if(ret < 0)
		{
			Message mess = new Message();
			mess.what=Consts.GETRECODINFOERROR;
			handler.sendMessage(mess);		
		}
		else
		{
			String response = PlatFormMediaPlayer.JniGetRecordSearchRsp(deviceId, channelId, userName, winId);
			if(response==null)
			{
				Message mess = new Message();
				mess.what=Consts.GETRECODINFOERROR;
				handler.sendMessage(mess);	
			}
			else if(response.equals(""))
			{
				Message mess = new Message();
				mess.what=Consts.NORECORDINFO;
				handler.sendMessage(mess);		
			}
			else
			{
				System.out.println("555555555::"+response);
				Message me = new Message();
				me.what = Consts.GETRECORDTIME;
				me.obj=response;
				handler.sendMessage(me);
			}	
		}
	}

	/**
	 * Mutates the passed Calendar: after getRecordInfo(c) it holds 23:59:59 of the chosen day. The
	 * worker threads therefore get a copy of mCalendar, taken on the UI thread, which alone moves
	 * mCalendar and the timeline showing it. MILLISECOND is never reset, so start and end share
	 * the same millisecond and always differ by 86399000 ms (23 h 59 min 59 s).
	 */
	private long getTime(Calendar c,String houre,String min,String second) {
		
		  c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(houre));
		  c.set(Calendar.MINUTE, Integer.parseInt(min));
		  c.set(Calendar.SECOND, Integer.parseInt(second));
		  
		  System.out.println("year is "+c.get(Calendar.YEAR));
		  System.out.println("MONTH is "+c.get(Calendar.MONTH));
		  System.out.println("DAY is "+c.get(Calendar.DAY_OF_MONTH));
		  System.out.println("Houre is "+c.get(Calendar.HOUR_OF_DAY));
		  System.out.println("MINUTE is "+c.get(Calendar.MINUTE));
		  System.out.println("second is "+c.get(Calendar.SECOND));
		  
		  System.out.println("时间转化后的毫秒数为："+c.getTimeInMillis());
		return c.getTimeInMillis();
	}

	/**
	 * Reads the default display's pixel size once; onConfigurationChanged does not refresh it, so
	 * rotation keeps the first values.
	 */
	private void getplixes() {
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		screenWidth=dm.widthPixels;
		screenHeight=dm.heightPixels;
	}

	/**
	 * Replaces video and mPlayer with new instances on every call, both tied to the handler. The
	 * view is not shown until PLAYRECORDSTREAM adds it to videoFrame. isConnecting is set first so
	 * close and stop buttons can cancel a connection that has not decoded yet.
	 */
	private void createVideo(int chann) {
		isConnecting=true;
		long curr = System.currentTimeMillis();
		System.out.println("current:::"+curr);
		video = new GLPlayView(getApplication(),winId,screenWidth, screenHeight,handler,deviceId);
		long curr2 = System.currentTimeMillis();
		System.out.println("current22:::"+(curr2-curr));
		video.getHolder().addCallback(this);
		mPlayer = new PlatFormMediaPlayer(handler);
	
		mPlayer.NativeCreateMediaPlayer(video, deviceId, chann, winId, StreamId, deviceOwner) ;
		System.out.println("current33:::"+(System.currentTimeMillis()-curr2));
	}

	/**
	 * Toggles the channel list inside rightPop. The popup is dismissed and shown again each time
	 * so it stays anchored at the right, and the icon and ifChannelShow follow the list state.
	 * Does nothing when channels is 0 or -1.
	 */
	private void showChannelPop() {
		if(channels>0){
			if(ifChannelShow){
				if(rightPop.isShowing()){
					rightPop.dismiss();
				}
				rightPop.showAtLocation(pageContent, Gravity.RIGHT, 0, 0);
				channelListView.setVisibility(View.GONE);
				channelShowIcon.setImageResource(R.drawable.btn_suoxiao_ico);
				ifChannelShow=false;
			}else{
				if(rightPop.isShowing()){
					rightPop.dismiss();
				}
				rightPop.showAtLocation(pageContent, Gravity.RIGHT, 0, 0);
				channelListView.setVisibility(View.VISIBLE);
				channelShowIcon.setImageResource(R.drawable.btn_kuozhan_ico);
				ifChannelShow=true;
			}
		}
	}

	/**
	 * Tapping the page toggles the top and bottom bars. While nothing plays, a visible top bar
	 * makes it return early, so the controls cannot be hidden without a stream. Hiding the bottom
	 * bar collapses an open channel list; showing it re-shows a list that was open, expanded.
	 */
	private void showPop() {
		if(topPop.isShowing()){
			if(isPlayer){
				topPop.dismiss();
			}else{
				return;
			}
			
		}else{
			topPop.showAtLocation(pageContent, Gravity.TOP, 0, 0);
		}
		if(timePop.isShowing()){
			if(isPlayer){
				timePop.dismiss();
				if(channels>0){
					if(ifChannelShow){
						if(rightPop.isShowing()){
							rightPop.dismiss();
						}
						rightPop.showAtLocation(pageContent, Gravity.RIGHT, 0, 0);
						channelListView.setVisibility(View.GONE);
						channelShowIcon.setImageResource(R.drawable.btn_suoxiao_ico);
						ifChannelShow=false;
					}
				}
			}
		}else{
			timePop.showAtLocation(pageContent, Gravity.BOTTOM, 0, 0);
			if(channels>0){
				if(ifChannelShow){
					if(rightPop.isShowing()){
						rightPop.dismiss();
					}
					rightPop.showAtLocation(pageContent, Gravity.RIGHT, 0, 0);
					channelListView.setVisibility(View.VISIBLE);
					channelShowIcon.setImageResource(R.drawable.btn_kuozhan_ico);
				}
			}
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
	}

	private void initToListener() {
		topBack.setOnClickListener(this);
		streamData.setOnClickListener(this);
		channelShowIcon.setOnClickListener(this);
		recodStreamPause.setOnClickListener(this);
		recodStreamCut.setOnClickListener(this);
		recodStreamRecod.setOnClickListener(this);
		recodStreamStop.setOnClickListener(this);
	}

	/**
	 * Builds one TVideoFile at minute precision from split fields; months are zero-based as
	 * Calendar.MONTH gives them. Blocks are appended unsorted; GETRECORDOVER sorts data
	 * afterwards.
	 */
	private void addTimeBloack(int startYear, int startMouth, int startDay, int starthoure, int startminute, int endYear, int endMouth, int endDay, int endhoure,
			int endminute) {
		
		TVideoFile file = new TVideoFile();
		
		Calendar startTime = Calendar.getInstance();
		startTime.set(Calendar.YEAR, startYear);
		startTime.set(Calendar.MONTH, startMouth);
		startTime.set(Calendar.DAY_OF_MONTH, startDay);
		startTime.set(Calendar.HOUR_OF_DAY, starthoure);
		startTime.set(Calendar.MINUTE, startminute);
		file.startTime=startTime;
		
		Calendar endTime = Calendar.getInstance();
		endTime.set(Calendar.YEAR, endYear);
		endTime.set(Calendar.MONTH, endMouth);
		endTime.set(Calendar.DAY_OF_MONTH, endDay);
		endTime.set(Calendar.HOUR_OF_DAY, endhoure);
		endTime.set(Calendar.MINUTE, endminute);
		file.endTime=endTime;
		
		data.add(file);
	}

	/**
	 * The handler is bound to the looper of the calling thread, here the UI thread in onCreate, so
	 * messages from worker threads are handled on it. Building the popups also assigns the widget
	 * fields that initToListener needs.
	 */
	private void initWedget() {
		pageContent =(LinearLayout)findViewById(R.id.pageContent);
		videoFrame=(FrameLayout)findViewById(R.id.videoFrament);
		handler=new MyHandler(Looper.myLooper());
		timePop = getTimeControllerPop();
		topPop = getRecodeStreamTopPop();
		rightPop =getRightPop();
		dao = new DAO(this);
		pdialog= DialogUtil.showPrograssDialog("",  getResources().getString(R.string.remote_exist), this);
		pdialog.setCanceledOnTouchOutside(false);
		pdialog.setCancelable(false);
	}

	/**
	 * Maps the device model to a channel count in bands 100 wide. For example 2150 falls in
	 * 2101–2200 and gives 8, 4350 gives 25, 2000 or less gives 0, and a value in a gap such as
	 * 3000 or above 4900 gives -1.
	 */
	private int getChannels(int type) {
		int chann = -1;
		// 设备类型
		if(type <=2000){
			chann = 0;
		}else if(type>2000 && type<2101){
			chann = 4;
		}
		else if(type>2100 && type<2201){
			chann = 8;
		}
		else if(type>2200 && type<2301){
			chann = 16;
		}
		else if(type>2300 && type<2401){
			chann = 24;
		}
		else if(type>2400 && type<2501){
			chann = 32;
		}
		else if(type>4000 && type<4101){
			chann = 4;
		}
		else if(type>4100 && type<4201){   
			chann = 8;
		}
		else if(type>4200 && type<4301){  
			chann = 16;
		}
		else if(type>4300 && type<4401){ 
			chann = 25;
		}
		else if(type>4400 && type<4501){ 
			chann = 32;
		}
		else if(type>4500 && type<4601){ 
			chann = 25;
		}
		else if(type>4600 && type<4701){ 
			chann = 9;
		}
		else if(type>4700 && type<4801){ 
			chann = 36;
		}
		else if(type>4800 && type<4901){ 
			chann = 64;
		}
		return chann;
	}

	/**
	 * The ids and fields are crossed: the view with id recodStreamStop is held in recodStreamPause
	 * and is the play/stop toggle in onClick, while id recodStreamClose is held in
	 * recodStreamStop. onClick switches on view ids, not fields.
	 */
	private PopupWindow getTimeControllerPop() {
		View v =LayoutInflater.from(this).inflate(R.layout.time_controller_pop, null);
		PopupWindow pop = new PopupWindow(v,LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		scalePanel=(ScalePanel)v.findViewById(R.id.scalePanel);
		streamData=(ImageView)v.findViewById(R.id.recodStreamData);
		recodStreamPause=(ImageView)v.findViewById(R.id.recodStreamStop);
		recodStreamCut=(ImageView)v.findViewById(R.id.recodStreamCut);
		recodStreamRecod=(ImageView)v.findViewById(R.id.recodStreamRecod);
		recodStreamStop=(ImageView)v.findViewById(R.id.recodStreamClose);
		return pop;
	}
	private PopupWindow getRecodeStreamTopPop() {
		View v =LayoutInflater.from(this).inflate(R.layout.recode_stream_toppop, null);
		PopupWindow pop = new PopupWindow(v,LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		popTitle=(TextView)v.findViewById(R.id.topTitle);
		topBack=(ImageView)v.findViewById(R.id.topBack);
		channTitle=(TextView)v.findViewById(R.id.channelTitle);
		loadingBar=(ProgressBar)v.findViewById(R.id.loadingBar);
		return pop;
	}
	private PopupWindow getRightPop() {
		View v =LayoutInflater.from(this).inflate(R.layout.recordstream_right_pop, null);
		PopupWindow pop = new PopupWindow(v,LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		channelShowIcon=(ImageView)v.findViewById(R.id.channelShowIcon);
		channelListView=(ListView)v.findViewById(R.id.channelList);
		return pop;
	}
	@Override
	public void onValueChange(float value) {
	}
	/**
	 * The parameter hides the field of the same name, so mCalendar is not moved here. A seek is
	 * sent only while playing, and currentStream is reset to the target so the 9000 ms continue
	 * count restarts from the jump.
	 */
	@Override
	public void onValueChangeEnd(Calendar mCalendar) {
		DebugUtil.d("slected", "mcalendar");
		if(isPlayer){
			isSkip=true;
			System.out.println("selectTime:"+mCalendar.get(Calendar.YEAR)+"-"+(mCalendar.get(Calendar.MONTH)+1)+"-"+mCalendar.get(Calendar.DAY_OF_MONTH)+" "+mCalendar.get(Calendar.HOUR_OF_DAY)+":"+mCalendar.get(Calendar.MINUTE)+":"+mCalendar.get(Calendar.SECOND));
			 currentStream=mCalendar.getTimeInMillis();
			PlatFormMediaPlayer.JniSkipRecordStream(winId, mCalendar.getTimeInMillis()+"");
			System.out.println("skip Time is "+mCalendar.getTimeInMillis());
		}
	}

	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Recording is stopped first so its file is converted before closePage stops the stream;
		// super.onBackPressed is called directly, so this class's own onBackPressed does not run
		// again.
		case R.id.topBack:
			if(isRecod){
				stopRecod();
			}
			closePage();
			this.finish();
			super.onBackPressed();
			break;
		case R.id.channelShowIcon:
			showChannelPop();
			break;
		case R.id.recodStreamStop:
			// Ignored while a connection is pending, so a second player cannot be created before
			// the first decodes or fails.
			if(ButtonUtil.isFastDoubleClick(R.id.recodStreamStop)||isConnecting){
				break;
			}
			if(isPlayer){
				stopRecordStreamPlay();
			}else{
				startRecordStreamPlay();
				// The pause icon is set at once, before the connection has produced a frame.
				recodStreamPause.setImageResource(R.drawable.btn_break_ico);
			}
			
			break;
		case R.id.recodStreamCut:
			if(ButtonUtil.isFastDoubleClick(R.id.recodStreamCut)){
				break;
			}
			if(!isPlayer){
				break;
			}
			// These stored flags mark the next drawn frame as a snapshot for this window; the icon
			// goes back to normal in the CUTSUCCESS and CUTFAILED cases.
			HfApplication.getInstance().saveBusinessDate("cutPage", true);
			HfApplication.getInstance().saveBusinessDate("cutWin", winId);
			recodStreamCut.setImageResource(R.drawable.btn_camera_ico_ico_pre);
			
			PlatFormMediaPlayer.drawFrame(video);
			
			break;
		case R.id.recodStreamRecod:
			if(ButtonUtil.isFastDoubleClick(R.id.recodStreamRecod)){
				break;
			}
			if(!isPlayer){
				break;
			}
			// Recording is refused while paused.
			if(isPause){
				ToastUtils.showToast(this, getResources().getString(R.string.currentIsPause), Toast.LENGTH_SHORT);
				break;
			}
			
			if(isRecod){
				stopRecod();
			}else{
				startRecod();
			}
			break;
		// Unlike the other stop paths, this native stop runs on the UI thread and leaves isPlayer
		// as it is; isClose keeps a following CONNVIDEOFAILED from stopping again.
		case R.id.recodStreamClose:
			if(isPlayer||isConnecting){
				if(isRecod){
					stopRecod();
				}
				isClose=true;
				PlatFormMediaPlayer.JniStopRecordStream(winId, channelId, userName);
			}
			break;
		case R.id.recodStreamData:
			// The picker always opens on today's date, not on the day the timeline shows.
			Calendar calendar = Calendar.getInstance();
			MyDatePickerDialog dataDialog = new MyDatePickerDialog(this, dateListener, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
			dataDialog.show();
			break;
		default:
			break;
		}
	}

	/**
	 * Hides the soft keyboard on open; onStop is empty, so the base dialog's stop step does not
	 * run.
	 */
	class MyDatePickerDialog extends DatePickerDialog {

		public MyDatePickerDialog(Context context, OnDateSetListener callBack, int year, int monthOfYear, int dayOfMonth) {
			super(context, callBack, year, monthOfYear, dayOfMonth);
		}

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// 关闭软键盘
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		}

		@Override
		protected void onStop() {
		}
	}
	/**
	 * Shows the spinner, builds a player for the current channel and searches the day held in
	 * mCalendar; frames appear only after GETRECORDOVER posts PLAYRECORDSTREAM.
	 */
	private void startRecordStreamPlay() {
		loadingBar.setVisibility(View.VISIBLE);
		createVideo(channelId);
		final Calendar day = (Calendar) mCalendar.clone();
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				getRecordInfo(day);
			}
		}).start();
		
	}

	/**
	 * The timeline and video frame are cleared at once, but isPlayer and isConnecting stay set
	 * until the native stop returns on the worker thread.
	 */
	private void stopRecordStreamPlay() {
		if(isRecod){
			stopRecod();
		}
		if(isPlayer||isConnecting){
			isClose=true;
			isSkip=false;
			scalePanel.setTimeData(null);
			scalePanel.invalidate();
			videoFrame.removeAllViews();
			recodStreamPause.setImageResource(R.drawable.btn_play_ico);
				new Thread(new Runnable() {
					@Override
					public void run() {
						PlatFormMediaPlayer.JniStopRecordStream(winId, channelId, userName);
						isPlayer=false;
						isConnecting=false;
					}
				}).start();
			
		}
	}
	/**
	 * set(year, month, day) keeps mCalendar's time-of-day fields. The timeline moves to the chosen
	 * day before the new search replaces its blocks.
	 */
	DatePickerDialog.OnDateSetListener dateListener = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {
			mCalendar.set(year, month, dayOfMonth);
			scalePanel.setCalendar(mCalendar, false);
			requestThisDayData();
		}
	};
	
	/**
	 * Saves the thumbnail name and window, draws a frame for the thumbnail, then starts writing
	 * raw H.264 to dirPath plus the name; stopRecod later converts that file to MP4.
	 */
	private void startRecod() {
		ToastUtils.showToast(this, getResources().getString(R.string.preview_record_start), Toast.LENGTH_SHORT);
		recodStreamRecod.setImageResource(R.drawable.btn_recording_ico_pre);
		isRecod = true;
		dirPath =Environment.getExternalStorageDirectory().getPath()+"/raindrops/h264/";
		FileUtil.getDir(dirPath);
		orginStreamName = "thum_"+getCurrentTime();
		HfApplication.getInstance().saveBusinessDate("thumbName", orginStreamName);
		HfApplication.getInstance().saveBusinessDate("thubmills", true);
		HfApplication.getInstance().saveBusinessDate("cutWin", winId);
		PlatFormMediaPlayer.drawFrame(video);
		PlatFormMediaPlayer.JniVideoPlayerStartRecord(winId, dirPath+orginStreamName+".h264");
	}
	
	/**
	 * Builds the recording name as year-MM-dd!HH,mm,ss with two-digit padding, so a month value of
	 * 3 becomes 03.
	 */
	public String getCurrentTime(){
		Calendar c = Calendar.getInstance();
		return c.get(Calendar.YEAR)+"-"+formatTime(c.get(Calendar.MONTH)+1)+"-"+formatTime(c.get(Calendar.DAY_OF_MONTH))+"!"+formatTime(c.get(Calendar.HOUR_OF_DAY))+","+
				formatTime(c.get(Calendar.MINUTE))+","+formatTime(c.get(Calendar.SECOND));
	}
	
	/**
	 * Pads to two digits: 7 becomes "07", 12 stays "12".
	 */
	private  String formatTime(int t){
		return t>=10?(""+t):("0"+t);
	}

	/**
	 * The MP4 conversion runs off the UI thread. When it fails, the snapshot, the raw .h264 file
	 * and the database entry named orginStreamName (as it was at this stop) are removed. On
	 * success the .h264 file is kept.
	 */
	private void stopRecod() {
		ToastUtils.showToast(this, getResources().getString(R.string.preview_record_stop), Toast.LENGTH_SHORT);
		recodStreamRecod.setImageResource(R.drawable.btn_recording_ico);
		isRecod = false;
		PlatFormMediaPlayer.JniVideoPlayerStopRecord(winId);
		// MP4s go to the video folder; the h264 path matches the dirPath startRecod sets, so
		// cleanup deletes the same raw file that was converted.
		final String dPath =Environment.getExternalStorageDirectory().getPath()+"/raindrops/video/";
		final String imgPath=Environment.getExternalStorageDirectory().getPath()+"/raindrops/image/";
		final String h264 =Environment.getExternalStorageDirectory().getPath()+"/raindrops/h264/";
		FileUtil.getDir(dPath);
		final String streamName = orginStreamName;
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				int result = PlatFormMediaPlayer.JniToMp4File(dirPath+streamName+".h264", dPath+streamName+".mp4");
				if(result<0){
					File file = new File(imgPath+streamName+".jpeg");
					File file1 = new File(h264+streamName+".h264");
					if(file.exists()){
						file.delete();
					}
					if(file1.exists()){
						file1.delete();
					}
					
					dao.deleteImage(streamName);
				}
			}
		}).start();
		
	}
	/**
	 * pasuePlayer and reStartPlayer change only the flag and the icon; neither calls into the
	 * player.
	 */
	private void pasuePlayer() {
		isPause=true;
		recodStreamPause.setImageResource(R.drawable.btn_play_ico);
	}
	private void reStartPlayer() {
		isPause=false;
		recodStreamPause.setImageResource(R.drawable.btn_break_ico);
	}

	/**
	 * Dismisses all three popups before the activity finishes, then stops any live or pending
	 * stream on a worker thread without clearing isPlayer.
	 */
	private void closePage() {
		if(topPop.isShowing()){
			topPop.dismiss();
		}
		if(timePop.isShowing()){
			timePop.dismiss();
		}
		if(rightPop.isShowing()){
			rightPop.dismiss();
		}
		if(isPlayer||isConnecting){
			isClose=true;
			isSkip=false;
			new Thread(new Runnable() {
				@Override
				public void run() {
					PlatFormMediaPlayer.JniStopRecordStream(winId, channelId, userName);
				}
			}).start();
			
		}
	}
	 /**
	  * Both paths end in CHANGECHANNEL, so a new day always goes through the delayed
	  * ChangeChannel and then createVideo with a fresh record query. When a stream is active, it
	  * is stopped off the UI thread first.
	  */
	 protected void requestThisDayData() {
		if(!isPlayer&&!isConnecting){
			Message m = new Message();
			m.what=CHANGECHANNEL;
			handler.sendMessage(m);
		}else{
	    	if(isRecod){
	    		stopRecod();
	    	}
	    	isClose=true;
			isSkip=false;
			scalePanel.setTimeData(null);
			scalePanel.invalidate();
			videoFrame.removeAllViews();
	    	new Thread(new Runnable() {
				
				@Override
				public void run() {
					PlatFormMediaPlayer.JniStopRecordStream(winId, channelId, userName);
					Message m = new Message();
					m.what=CHANGECHANNEL;
					handler.sendMessage(m);
				}
			}).start();
			
		}
	}
	
	/**
	 * Handles every state change on the looper it was built with. Several cases it handles, such
	 * as DECODESUCCESS, CONNVIDEOFAILED, GETRECORDOVER and GETCURRTIME, are never posted by this
	 * class.
	 */
	class MyHandler extends Handler{

		private  MyHandler(Looper l) {
			super(l);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			
			// The first decoded frame ends the connecting state and enables recording, snapshots
			// and seeking.
			case Consts.DECODESUCCESS:
				isChangeChannel=false;
				isConnecting=false;	
				loadingBar.setVisibility(View.GONE);
				isPlayer=true;
				recodStreamPause.setImageResource(R.drawable.btn_break_ico);
				break;
			// Resets every playback flag. If no deliberate stop was under way, isClose is false,
			// so recording is stopped and the stream is shut down here; otherwise the flag is only
			// cleared.
			case Consts.CONNVIDEOFAILED:
				isChangeChannel=false;
				isConnecting=false;		
				isSkip=false;
				DebugUtil.d(TAG, "video connect failed");
				loadingBar.setVisibility(View.GONE);
				isPlayer=false;
				isPause=false;
				recodStreamPause.setImageResource(R.drawable.btn_play_ico);
				System.out.println("22222222222222222222222222222222222222");
				if(!isClose){
					if(isRecod){
						stopRecod();
					}
					System.out.println("333333333333333333333333333");
					PlatFormMediaPlayer.JniStopRecordStream(winId, channelId, userName);
				}else{
					isClose=false;
				}
				scalePanel.setTimeData(null);
				scalePanel.invalidate();
				videoFrame.removeAllViews();
				break;
			case CLOSE:
				pdialog.dismiss();
				finish();
				RecodVideoPlayerActivity.super.onBackPressed();
				break;
			// May arrive more than once per day through PLAYNEXTRECORD, so results are appended; a
			// null or empty parse adds nothing.
			case Consts.GETRECORDTIME:
				System.out.println("response 200 ok............"+(String)msg.obj);
				List<RecordTimeBean> tempLists = new ArrayList<RecordTimeBean>();
				tempLists = RecordTimeBean.SyncRecordTime((String)msg.obj);
				if(tempLists!=null&&tempLists.size()>0){
					recordTimes.addAll(tempLists);
				}
				break;
			// Clears the busy flags so channel buttons work again; isPlayer is left as it was.
			case Consts.NORECORDINFO:
				isChangeChannel=false;
				isConnecting=false;
				ToastUtils.showToast(RecodVideoPlayerActivity.this, getResources().getString(R.string.norecord), Toast.LENGTH_SHORT);
				recodStreamPause.setImageResource(R.drawable.btn_play_ico);
				loadingBar.setVisibility(View.GONE);
				break;
			case Consts.GETRECODINFOERROR:
				isChangeChannel=false;
				isConnecting=false;
				ToastUtils.showToast(RecodVideoPlayerActivity.this,  getResources().getString(R.string.recorderror), Toast.LENGTH_SHORT);
				recodStreamPause.setImageResource(R.drawable.btn_play_ico);
				loadingBar.setVisibility(View.GONE);
				break;
			// Shows the top and bottom bars and, for multi-channel devices only, the right popup.
			case 520:		
				showPop();
				if(channels>0){
					rightPop.showAtLocation(pageContent, Gravity.RIGHT, 0, 0);
				}
				break;
			// Opens audio, asks for playback from the segment start, then puts the current
			// GLPlayView alone in videoFrame.
			case Consts.PLAYRECORDSTREAM:
				RecordTimeBean bean = (RecordTimeBean)msg.obj;
				System.out.println("PLAYRECORDSTREAM is start :::::"+bean.getStartTime()+":::::end is  "+bean.getTotalTime());
				currentStream=bean.getStartTime();
				PlatFormMediaPlayer.JniOpenAudio(winId, userName);
				
				PlatFormMediaPlayer.JniPlayRecordStream(winId, bean.getStartTime()+"", RECORDSTREAMTEMP);
				videoFrame.removeAllViews();
				videoFrame.addView(video);
				DebugUtil.d(TAG, "start video play");
				break;
			// Starts ChangeChannel with the current channel; it later posts CHANGECHANEL.
			case CHANGECHANNEL:
				new Thread(new ChangeChannel(handler,channelId)).start();
				break;
			// Rebuilds the player for channelId and searches the day in a copy of mCalendar taken
			// on this thread.
			case CHANGECHANEL:
				if(channelId !=-1){
					loadingBar.setVisibility(View.VISIBLE);
					createVideo(channelId);
					final Calendar day = (Calendar) mCalendar.clone();
					new Thread(new Runnable() {
						
						@Override
						public void run() {
							getRecordInfo(day);
						}
					}).start();
				}
				break;
			// Reads the next part of the search response without a new request; unlike
			// getRecordInfo, an empty string goes to GETRECORDTIME here.
			case Consts.PLAYNEXTRECORD:
				System.out.println("playnext ...........................");
				new Thread(new Runnable() {
					
					@Override
					public void run() {
						String response = PlatFormMediaPlayer.JniGetRecordSearchRsp(deviceId, channelId, userName, winId);
						if(response==null)
						{
							Message mess = new Message();
							mess.what=Consts.GETRECODINFOERROR;
							handler.sendMessage(mess);	
						}
						else
						{
							Message me = new Message();
							me.what = Consts.GETRECORDTIME;
							me.obj=response;
							handler.sendMessage(me);
						}	
						System.out.println("play next end .......................");
					}
				}).start();
				break;
			// Nothing happens when recordTimes is empty. Otherwise data is sorted for drawing, but
			// the timeline position and the first segment played both come from recordTimes' first
			// entry in arrival order.
			case Consts.GETRECORDOVER:
				System.out.println("load all time.....................");
				if(recordTimes!=null&&recordTimes.size()>0){
					Calendar ca1 = null;
					Calendar ca2 =null;
					for (int i = 0; i < recordTimes.size(); i++) {
						ca1 = Calendar.getInstance();
						ca2 = Calendar.getInstance();
						ca1.setTimeInMillis(recordTimes.get(i).getStartTime());
						DebugUtil.d("=====start==", (ca1.get(Calendar.MONTH)+1)+"-"+ca1.get(Calendar.DAY_OF_MONTH)+" "+ca1.get(Calendar.HOUR_OF_DAY)+":"+ca1.get(Calendar.MINUTE)+":"+ca1.get(Calendar.SECOND));
						ca2.setTimeInMillis(recordTimes.get(i).getEndTime());
						DebugUtil.d("=====end==", (ca2.get(Calendar.MONTH)+1)+"-"+ca2.get(Calendar.DAY_OF_MONTH)+" "+ca2.get(Calendar.HOUR_OF_DAY)+":"+ca2.get(Calendar.MINUTE)+":"+ca2.get(Calendar.SECOND));
						addTimeBloack(ca1.get(Calendar.YEAR),ca1.get(Calendar.MONTH),ca1.get(Calendar.DAY_OF_MONTH),ca1.get(Calendar.HOUR_OF_DAY),ca1.get(Calendar.MINUTE),
								ca2.get(Calendar.YEAR),ca2.get(Calendar.MONTH),ca2.get(Calendar.DAY_OF_MONTH),ca2.get(Calendar.HOUR_OF_DAY),ca2.get(Calendar.MINUTE));
				
						ca1.clear();
						ca2.clear();
					}
					
					Collections.sort(data, new RecordLatestSortComprator());
					mCalendar.setTimeInMillis(recordTimes.get(0).getStartTime());
					System.out.println("当前定位时间:"+data.get(0).startTime.get(Calendar.YEAR)+"-"+(data.get(0).startTime.get(Calendar.MONTH)+1)+"-"+data.get(0).startTime.get(Calendar.DAY_OF_MONTH)+" "+data.get(0).startTime.get(Calendar.HOUR_OF_DAY)+":"+data.get(0).startTime.get(Calendar.MINUTE)+":"+data.get(0).startTime.get(Calendar.SECOND));
			
					scalePanel.setTimeData(data);
					scalePanel.invalidate();
					scalePanel.setCalendar(mCalendar, true);
				
					System.out.println("get recordTime over........................"+recordTimes.get(0).getStartTime());
					Message m = new Message();
					m.what=Consts.PLAYRECORDSTREAM;
					m.obj=recordTimes.get(0);
					handler.sendMessage(m);
				}
				
				break;
			case Consts.CUTSUCCESS:
				final ImageInfo info = (ImageInfo)msg.obj;
				info.setdName(deviceName);
				dao.addImage(info);
				recodStreamCut.setImageResource(R.drawable.btn_camera_ico_ico);
				ToastUtils.showToast(RecodVideoPlayerActivity.this, getResources().getString(R.string.preview_cut_success), Toast.LENGTH_SHORT);
				break;
			case Consts.THUMBSUCCESS:
				final ImageInfo image = (ImageInfo)msg.obj;
				image.setdName(deviceName);
				dao.addImage(image);
				break;
			case Consts.CUTFAILED:					
				recodStreamCut.setImageResource(R.drawable.btn_camera_ico_ico);
				ToastUtils.showToast(RecodVideoPlayerActivity.this, getResources().getString(R.string.preview_cut_failed), Toast.LENGTH_SHORT);
				break;	
			// msg.obj is the playback time in ms as text. Example: with currentStream at 1000000,
			// a report of 1009000 gives a timeTemp of 9000, which is at least 9000, so the stream
			// is continued and currentStream becomes 1009000.
			case Consts.GETCURRTIME:
				String currentTime = (String)msg.obj;
				
				if(isSkip){
					if(Long.parseLong(currentTime)>mCalendar.getTimeInMillis()){
						mCalendar.setTimeInMillis(Long.parseLong(currentTime));
						scalePanel.setCalendar(mCalendar, false);
						isSkip=false;
					}
				}else{
					mCalendar.setTimeInMillis(Long.parseLong(currentTime));
					scalePanel.setCalendar(mCalendar, false);
				}
				// The difference is cast to int, which holds gaps up to about 24 days.
				int timeTemp = (int)(Long.parseLong(currentTime)-currentStream);
				System.out.println("timeTemp is :::::::::::::"+timeTemp);
				if(timeTemp>=9000){
					System.out.println("continue ............."+timeTemp);
					currentStream=Long.parseLong(currentTime);
					PlatFormMediaPlayer.JniContinueRecordStream(winId);
				}
				
				break;
			default:
				break;
			}
		}
		
	}

	/**
	 * Stops and converts any recording before closePage stops the stream.
	 */
	@Override
	public void onBackPressed() {
		if(isRecod){
			stopRecod();
		}
		closePage();
		this.finish();
		super.onBackPressed();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,int height) {
	}
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		
	}
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		
	}
	/**
	 * One button per channel, numbered from 1; a fresh row is inflated on every getView.
	 */
	class ChannelAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return channels;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(final int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			View view =LayoutInflater.from(RecodVideoPlayerActivity.this).inflate(R.layout.channel_item, null);
			Button btn =(Button)view.findViewById(R.id.channelId);
			btn.setText((position+1)+"");
			btn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Refuses the channel already playing or connecting, and any choice while a
					// switch is still in progress.
					if(channelId==position&&(isPlayer||isConnecting)){
						DebugUtil.d(TAG, "current is play this channel");
						ToastUtils.showToast(RecodVideoPlayerActivity.this,getResources().getString(R.string.channelHadConn), Toast.LENGTH_SHORT);
					}else if(isChangeChannel){
						DebugUtil.d(TAG, "change channel so fast ,please wait a moment");
						ToastUtils.showToast(RecodVideoPlayerActivity.this,getResources().getString(R.string.connecting), Toast.LENGTH_SHORT);
					}else{
						DebugUtil.d(TAG, "channel select "+position);
						if(isPlayer||isConnecting){
							if(isRecod){
								stopRecod();
							}
							isClose=true;
							// Stops the old channel synchronously, using channelId before it is
							// changed below.
							PlatFormMediaPlayer.JniStopRecordStream(winId, channelId, userName);
							isChangeChannel=false;
						}
						channelId=position;
						channTitle.setText("CH"+(channelId+1));
						channelListView.setVisibility(View.GONE);
						channelShowIcon.setImageResource(R.drawable.btn_suoxiao_ico);
						ifChannelShow=false;
						new Thread(new ChangeChannel(handler,channelId)).start();
					}
				}
			});
			return view;
		}
	}
	/**
	 * Switches channel on a worker thread: it sets isChangeChannel, waits 1000 ms, sets channelId
	 * to the channel it was given, then posts CHANGECHANEL, which rebuilds the player.
	 */
	class ChangeChannel implements Runnable{
		private Handler handler;
		private int channel;
		
		private ChangeChannel(Handler handler, int channel) {
			this.handler=handler;
			this.channel=channel;
		}

		@Override
		public void run() {
			isChangeChannel=true;
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			channelId=channel;
			Message m = new Message();
			m.what=CHANGECHANEL;
			handler.sendMessage(m);
		}
	}
}

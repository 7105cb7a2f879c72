/*
 * Hosts four tab fragments in one container and switches between them by hiding the current one
 * and adding or showing the next. onCreate adds the camera fragment first and registers the stored
 * tokenId as the push alias. It then starts one thread that initialises the platform SDK with
 * registerIp and the stored user name, and a second thread that polls the SDK status every 2
 * seconds. The polling thread posts each final status to MyHandler on the main looper, which shows
 * a toast for most failures. tabId and mContent track the visible tab. onRestart can jump to the
 * live or photo tab when flags in the application's business data are set.
 */
package com.pellarel.rain.ui;

import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.pellarel.PlatForm.PlatFormMediaPlayer;
import com.pellarel.rain.base.HfApplication;
import com.pellarel.rain.housekeeping.HouseKeepingFragment;
import com.pellarel.rain.local.IBinterface;
import com.pellarel.rain.mycarmera.MyCameraFragment;
import com.pellarel.rain.photos.FalimyPhotosFragment;
import com.pellarel.rain.shuidi.ShuidiLiveFragment;
import com.pellarel.rain.util.ToastUtils;
import com.pellarel.smallraindrops.again.R;

import java.util.Set;

import roboguice.activity.RoboFragmentActivity;
import roboguice.fragment.RoboFragment;
import roboguice.inject.InjectView;

public class HomeFragmentActivity extends RoboFragmentActivity implements View.OnClickListener {
	/**
	 * Message codes from the polling thread to MyHandler: status 1 maps to INITONE, 2 to INITTWO
	 * and so on up to 6 to INITSIX, and any status outside 0 to 6 maps to INITSERVEN.
	 */
	private final static int INITONE = 2846;
	private final static int INITTWO = 2847;
	private final static int INITTHREE = 2848;
	private final static int INITFOURE = 2849;
	private final static int INITFIVE = 2850;
	private final static int INITSIX = 2851;
	private final static int INITSERVEN = 2852;
	/**
	 * Time of the last back press that showed the press-again toast; starting at 0 makes the first
	 * press always too far from it to exit.
	 */
	private long systemTime = 0; // 记录2秒内点击
	/**
	 * Index 0 to 3 of the visible tab, matching tab1 to tab4 and the camera, photo, housekeeping
	 * and live fragments; the old value must be passed to tabselector before it is overwritten.
	 */
	private int tabId = 0;// 默认首页
	private MyCameraFragment camerFragment;
	private FalimyPhotosFragment photoFragment;
	private HouseKeepingFragment keepFragment;
	private ShuidiLiveFragment shuidiFragment;
	/**
	 * The currently shown fragment, passed as the fragment to hide on the next switchContent.
	 */
	private RoboFragment mContent;
	/**
	 * Set in initWedget, which must run before onCreate begins its first transaction.
	 */
	private FragmentManager fm = null;
	@InjectView(R.id.tab1)
	private LinearLayout tab1;
	@InjectView(R.id.tab2)
	private LinearLayout tab2;
	@InjectView(R.id.tab3)
	private LinearLayout tab3;
	@InjectView(R.id.tab4)
	private LinearLayout tab4;

	@InjectView(R.id.image1)
	private ImageView image1;
	@InjectView(R.id.iamge2)
	private ImageView image2;
	@InjectView(R.id.iamge3)
	private ImageView image3;
	@InjectView(R.id.iamge4)
	private ImageView image4;
	@InjectView(R.id.text1)
	private TextView text1;
	@InjectView(R.id.text2)
	private TextView text2;
	@InjectView(R.id.text3)
	private TextView text3;
	@InjectView(R.id.text4)
	private TextView text4;

	/**
	 * Set by onAttachFragment to the latest attached fragment that implements IBinterface.
	 */
	private IBinterface mBtnCallListener;// 更新消息
	private MyHandler handler;
	/**
	 * Stored into business data under "registerIp" and passed to JniAppInit on the login thread.
	 */
	private String registerIp = "203.0.113.10";
	private String user = "";
	/**
	 * Loop flag for the polling thread; it is set once JniGetSdkStatus returns anything other than
	 * 0.
	 */
	private boolean getSdkStatus = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// RoboGuice binds the @InjectView fields when the layout is set, so initWedget, which uses
		// tab1 to tab4, must come after this call.
		setContentView(R.layout.activity_base_edit_fragment);
		// Registers this activity with the application so closeAllActivity on exit can finish it.
		HfApplication.getInstance().addAllActivity(HomeFragmentActivity.this);
		initWedget();
		// Only the camera fragment is added at start; this matches the default tabId of 0, and
		// mContent points at it so the first switch hides it.
		FragmentTransaction transaction = fm.beginTransaction();
		transaction.add(R.id.realtabcontent, camerFragment);
		transaction.commit();
		mContent = camerFragment;
		// tokenId is the android_token that LoginActivity stores after a successful login.
		alias = HfApplication.getInstance().getPreference("tokenId");
		user = HfApplication.getInstance().getPreference("userName");
		System.out.println("userName ::" + user);
		// Tags are null, so only the alias is set; the outcome is only logged by mAliasCallback.
		JPushInterface.setAliasAndTags(getApplicationContext(), alias, null, mAliasCallback); 
		// JniAppInit runs off the main thread so the UI stays responsive during SDK start-up.
		Thread loginThread = new Thread(new Runnable() {
			@Override
			public void run() {// 子线程里面调用
				HfApplication.getInstance().saveBusinessDate("registerIp", registerIp);
				PlatFormMediaPlayer.JniAppInit(registerIp, user);
			}
		});
		loginThread.start();
		// Each pass asks for the status and sleeps 2 seconds. For example, statuses 0, 0, 1 give
		// two waiting logs and then INITONE after about 4 seconds of sleeps. The thread also stops
		// when the activity is finishing.
		Thread checkThread = new Thread(new Runnable() {
			@Override
			public void run() { // 轮询SDK初始化状态
				while (getSdkStatus == false && !isFinishing()) {
					int Status = PlatFormMediaPlayer.JniGetSdkStatus(user);
					if (Status == 1) {
						System.out.println("register 111111111 success");
						getSdkStatus = true;
						// 初始化平台成功
						Message m = new Message();
						m.what = INITONE;
						handler.sendMessage(m);
					} else if (Status == 0) {
						System.out.println("sdk waitting now~~~~~~~");
					} else if (Status == 2) {
						// Each branch except status 0 ends polling after the current sleep; only
						// status 0 keeps the loop going.
						getSdkStatus = true;
						// 密码错误，初始化平台失败
						Message m = new Message();
						m.what = INITTWO;
						handler.sendMessage(m);
					} else if (Status == 3) {
						getSdkStatus = true;
						// 用户不存在，初始化平台失败
						Message m = new Message();
						m.what = INITTHREE;
						handler.sendMessage(m);
					} else if (Status == 4) {
						getSdkStatus = true;
						// 该帐号已过期，初始化平台失败
						Message m = new Message();
						m.what = INITFOURE;
						handler.sendMessage(m);
					} else if (Status == 5) {
						getSdkStatus = true;
						// 该帐号未上线，初始化平台失败
						Message m = new Message();
						m.what = INITFIVE;
						handler.sendMessage(m);
					} else if (Status == 6) {
						getSdkStatus = true;
						// 网络错误，初始化平台失败
						Message m = new Message();
						m.what = INITSIX;
						handler.sendMessage(m);
					} else {
						// 其他结果，初始化平台失败
						getSdkStatus = true;
						Message m = new Message();
						m.what = INITSERVEN;
						handler.sendMessage(m);
					}
					try {
						// The sleep also follows a final result, so the thread ends about 2
						// seconds after posting.
						Thread.sleep(2000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		});
		checkThread.start();

	}

	/**
	 * Same lookup as getStringResource below; MyHandler uses this copy.
	 */
	private String getStringResouce(int id) {
		return getResources().getString(id);
	}

	/**
	 * Handles SDK status messages on the looper it was built with, which is the main one from
	 * initWedget, so toasts run on the UI thread.
	 */
	class MyHandler extends Handler {  
		private MyHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// Success and the catch-all INITSERVEN are only logged; statuses 2 to 6 each show
			// their own toast.
			case INITONE:
				System.out.println("create virtualConn~~~~~~ ");
				break;
			case INITTWO:
				ToastUtils.showToast(getApplicationContext(), getStringResouce(R.string.sdk_init_password_error), Toast.LENGTH_SHORT);
				break;
			case INITTHREE:
				ToastUtils.showToast(getApplicationContext(), getStringResouce(R.string.sdk_init_user_error), Toast.LENGTH_SHORT);
				break;
			case INITFOURE:
				ToastUtils.showToast(getApplicationContext(), getStringResouce(R.string.sdk_init_user_era_error), Toast.LENGTH_SHORT);
				break;
			case INITFIVE:
				ToastUtils.showToast(getApplicationContext(), getStringResouce(R.string.sdk_init_user_offline), Toast.LENGTH_SHORT);
				break;
			case INITSIX:
				ToastUtils.showToast(getApplicationContext(), getStringResouce(R.string.sdk_init_user_net_error), Toast.LENGTH_SHORT);
				break;
			case INITSERVEN:
				System.out.println("init result is -1");
				break;

			default:
				break;
			}
		}
	}

	/**
	 * Each fragment is created once here and reused for the activity's lifetime; all but the
	 * camera fragment are added lazily by switchContent.
	 */
	private void initWedget() {
		fm = getSupportFragmentManager();
		camerFragment = new MyCameraFragment();
		photoFragment = new FalimyPhotosFragment();
		keepFragment = new HouseKeepingFragment();
		shuidiFragment = new ShuidiLiveFragment();
		tab1.setOnClickListener(this);
		tab2.setOnClickListener(this);
		tab3.setOnClickListener(this);
		tab4.setOnClickListener(this);
		// initWedget runs from onCreate on the main thread, so this is the main looper.
		handler = new MyHandler(Looper.myLooper());
	}

	@Override
	public void onAttachFragment(Fragment fragment) {
		try {
			// A fragment that does not implement IBinterface throws ClassCastException, which is
			// swallowed, leaving the previous listener in place.
			mBtnCallListener = (IBinterface) fragment;
		} catch (Exception e) {

		}
		super.onAttachFragment(fragment);
	}

	/**
	 * 切换fragment
	 */
	public void switchContent(RoboFragment from, RoboFragment to) {
		// Nothing happens when the target is already shown; mContent is updated before the commit
		// so later switches hide the right fragment.
		if (mContent != to) {
			mContent = to;
			FragmentTransaction transaction = fm.beginTransaction();
			// The first visit adds the fragment; later visits only show it, so it keeps its views
			// and state. commitAllowingStateLoss lets a switch from onRestart or a click go
			// through after state has been saved, without throwing.
			if (!to.isAdded()) { // 先判断是否被add过
				transaction.hide(from).add(R.id.realtabcontent, to).commitAllowingStateLoss(); // 隐藏当前的fragment，add下一个到Activity中
			} else {
				transaction.hide(from).show(to).commitAllowingStateLoss(); // 隐藏当前的fragment，显示下一个
			}
		}
	}

	@Override
	protected void onRestart() {
		System.out.println("this onRestart()~~");
		// The "alive" flag moves to the live tab once and is then cleared, so the jump happens
		// only once per set.
		if (HfApplication.getInstance().getBusinessDate("alive") != null && (Boolean) HfApplication.getInstance().getBusinessDate("alive")) {
			tabselector(3, tabId);
			tabId = 3;
			switchContent(mContent, shuidiFragment);
			if (shuidiFragment.isAdded()) { // a live tab added just now loads itself when created
				shuidiFragment.refreshAlive();
			}
			HfApplication.getInstance().saveBusinessDate("alive", false);
		}
		// This check comes after the live jump, so transfermsg runs only when the camera tab is
		// still current.
		if (tabId == 0) {
			camerFragment.transfermsg();
		}
		// The photo flag is checked last, so if both flags are set, the screen ends on tab 1 with
		// tabId 1.
		if (HfApplication.getInstance().getBusinessDate("photo") != null && (Boolean) HfApplication.getInstance().getBusinessDate("photo")) {
			tabselector(1, tabId);
			tabId = 1;
			switchContent(mContent, photoFragment);
			HfApplication.getInstance().saveBusinessDate("photo", false);
		}
		super.onRestart();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onBackPressed() {
		// On the photo tab, backSeclect returning true consumes the press, and the exit logic is
		// skipped.
		if (tabId == 1 && photoFragment.backSeclect()) {
			return;
		}
		// Two presses within 2 seconds exit. For example, a press at 10000 ms stores that time,
		// and one at 11500 ms gives a difference of 1500, so the app exits; a press at 12500 ms
		// instead gives 2500, shows the toast again and stores the new time.
		if ((System.currentTimeMillis() - systemTime) < 2000) {
			super.onBackPressed();
			// Finishes every registered activity, then ends the process.
			HfApplication.getInstance().closeAllActivity();
			System.exit(1);
		} else {
			systemTime = System.currentTimeMillis();
			ToastUtils.showToast(HomeFragmentActivity.this, getStringResource(R.string.activity_press_again), Toast.LENGTH_SHORT);
		}

	}

	private String getStringResource(int id) {
		return getResources().getString(id);
	}

	@Override
	public void onClick(View v) {
		// A click on the tab already shown is ignored; otherwise the styling, tabId and fragment
		// change together, in that order.
		switch (v.getId()) {
		case R.id.tab1:
			if (tabId != 0) {
				tabselector(0, tabId);
				tabId = 0;
				switchContent(mContent, camerFragment);
			}
			break;
		case R.id.tab2:
			if (tabId != 1) {
				tabselector(1, tabId);
				tabId = 1;
				switchContent(mContent, photoFragment);
			}
			break;
		case R.id.tab3:
			if (tabId != 2) {
				tabselector(2, tabId);
				tabId = 2;
				switchContent(mContent, keepFragment);
			}
			break;
		case R.id.tab4:
			if (tabId != 3) {
				tabselector(3, tabId);
				tabId = 3;
				switchContent(mContent, shuidiFragment);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * tab颜色更改
	 * 
	 * @param tab
	 *            现在的
	 * @param orginTab
	 *            之前的
	 */
	private void tabselector(int tab, int orginTab) {
		// 之前的
		if (orginTab == 0) {
			// Resets the previous tab to white with grey text and its normal icon; an orginTab
			// outside 0 to 3 resets nothing.
			tab1.setBackgroundColor(Color.parseColor("#FFFFFF"));
			text1.setTextColor(Color.parseColor("#949fa6"));
			image1.setBackgroundResource(R.drawable.tab_mine_camera_nor);
		} else if (orginTab == 1) {
			tab2.setBackgroundColor(Color.parseColor("#FFFFFF"));
			text2.setTextColor(Color.parseColor("#949fa6"));
			image2.setBackgroundResource(R.drawable.tab_mine_photo_nor);
		} else if (orginTab == 2) {
			tab3.setBackgroundColor(Color.parseColor("#FFFFFF"));
			text3.setTextColor(Color.parseColor("#949fa6"));
			image3.setBackgroundResource(R.drawable.tab_mine_housekeep_nor);
		} else if (orginTab == 3) {
			tab4.setBackgroundColor(Color.parseColor("#FFFFFF"));
			text4.setTextColor(Color.parseColor("#949fa6"));
			image4.setBackgroundResource(R.drawable.tab_mine_live_nor);
		}
		// 对应的颜色
		if (tab == 0) {
			// Highlights the new tab; any tab value other than 0, 1 or 2 falls to the last branch
			// and styles tab4, which uses its own background colour.
			tab1.setBackgroundColor(Color.parseColor("#1693e2"));
			text1.setTextColor(Color.parseColor("#FFFFFF"));
			image1.setBackgroundResource(R.drawable.tab_mine_down);
		} else if (tab == 1) {
			tab2.setBackgroundColor(Color.parseColor("#1693e2"));
			text2.setTextColor(Color.parseColor("#FFFFFF"));
			image2.setBackgroundResource(R.drawable.tab_mine_photo_down);
		} else if (tab == 2) {
			tab3.setBackgroundColor(Color.parseColor("#1693e2"));
			text3.setTextColor(Color.parseColor("#FFFFFF"));
			image3.setBackgroundResource(R.drawable.tab_mine_housekeep_down);
		} else {
			tab4.setBackgroundColor(Color.parseColor("#ee6646"));
			text4.setTextColor(Color.parseColor("#FFFFFF"));
			image4.setBackgroundResource(R.drawable.tab_mine_live_down);
		}
	}

	/**
	 * Read from preferences in onCreate; the callback's alias parameter shadows it.
	 */
	private String alias;
	/**
	 * Only logs the result: 0 means success, 6002 is a timeout, and other codes are printed as is.
	 * No retry is made.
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
			}
			System.out.println(logs);
		}
	};
}

/*
 * Shows four on/off switches for a device's reminder settings and pushes each tap to the device.
 * onCreate takes the shared device object, registers the clicks, builds a handler on the UI looper
 * and draws the switches from the device flags. A tap shows a progress dialog and starts a worker
 * thread that sends the flipped value for one key through the native setting call. The worker then
 * posts the reply string to the handler under a code naming the switch and the direction asked.
 * The handler closes the dialog and parses the reply as JSON. Only when the reply holds the
 * requested value does it update the device flag and redraw the switches.
 */
package com.pellarel.rain.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.pellarel.PlatForm.PlatFormMediaPlayer;
import com.pellarel.rain.base.HfApplication;
import com.pellarel.rain.bean.DevFromJni;
import com.pellarel.rain.util.ToastUtils;
import com.pellarel.smallraindrops.again.R;

import org.json.JSONObject;

import roboguice.inject.InjectView;

/**
 * 声音提醒界面
 */
public class SoundWarningActivity extends BaseActivity implements
		View.OnClickListener {
	/** 返回 */
	@InjectView(R.id.soundBack)
	private ImageView soundBack;

	/**
	 * Shared device object from the application's business data. Its four reminder flags drive the
	 * switch images, and they change only after the device confirms a change.
	 */
	private DevFromJni device;

	@InjectView(R.id.setonLine)
	private ImageView onlineImage;
	/**
	 * Handler codes come in pairs per switch. The OPEN code is posted when the flag was on and
	 * false was requested; the CLOSE code is posted when the flag was off and true was requested.
	 * Each switch case needs its own distinct constant.
	 */
	private static final int OPENONLINEREMOND = 0X0A41;
	private static final int CLOSEONLINEREMOND = 0X0A42;

	@InjectView(R.id.setoffLine)
	private ImageView offlineImage;
	private static final int OPENOFFLINEREMOND = 0X0A49;
	private static final int CLOSEOFFLINEREMOND = 0X0A4A;

	@InjectView(R.id.previewWarn)
	private ImageView previewWarn;
	private static final int OPENLOOKREMOND = 0X0A4B;
	private static final int CLOSELOOKREMOND = 0X0A4C;

	@InjectView(R.id.updateWarn)
	private ImageView updateWarn;
	private static final int OPENUPDATE = 0X0A4D;
	private static final int CLOSEUPDATE = 0X0A4E;

	/**
	 * Always 0 here; it is passed unchanged as the channel argument of every setting call.
	 */
	private int channelId = 0;
	/**
	 * Empty until onCreate loads it from preferences; it is sent as the last argument of each
	 * setting call.
	 */
	private String userName = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sound_warning_layout);
		// The device may be null. In that case the switches keep the images from the layout, no
		// initial state is drawn, and a tap on a switch only tells that the device data is missing.
		device = (DevFromJni) HfApplication.getInstance().getBusinessDate(
				"devForJni");
		// This call creates the handler as well as the listeners, and every worker thread posts
		// its reply to that handler.
		initToListener();
		// Skipped when device is null, because setOrginState reads the device flags without a null
		// check.
		if (device != null) {
			setOrginState();
		}
		// Loading this after the listeners are set still works. Taps reach onClick on the UI
		// thread only after onCreate returns, and Thread.start makes the value visible to each
		// worker.
		userName = HfApplication.getInstance().getPreference("userName");
	}

	/**
	 * 根据设备配置设置初始状态
	 */
	private void setOrginState() {
		// Redraws all four switches from the device flags, not just the one that changed. That is
		// why it serves both for the first drawing and after each confirmed change.
		if (device.isOnlineRemind()) {
			onlineImage.setImageResource(R.drawable.btn_setting_options_on);
		} else {
			onlineImage.setImageResource(R.drawable.btn_setting_options_off);
		}
		if (device.isOfflineRemind()) {
			offlineImage.setImageResource(R.drawable.btn_setting_options_on);
		} else {
			offlineImage.setImageResource(R.drawable.btn_setting_options_off);
		}
		if (device.isUserConnRemind()) {
			previewWarn.setImageResource(R.drawable.btn_setting_options_on);
		} else {
			previewWarn.setImageResource(R.drawable.btn_setting_options_off);
		}
		if (device.isSystemUpdateRemind()) {
			updateWarn.setImageResource(R.drawable.btn_setting_options_on);
		} else {
			updateWarn.setImageResource(R.drawable.btn_setting_options_off);
		}
	}

	/**
	 * 为组件注册监听
	 */
	private void initToListener() {
		soundBack.setOnClickListener(this);
		onlineImage.setOnClickListener(this);
		offlineImage.setOnClickListener(this);
		previewWarn.setOnClickListener(this);
		updateWarn.setOnClickListener(this);
		// onCreate calls this method on the UI thread, so Looper.myLooper() is the main looper
		// here. handleMessage therefore runs on the UI thread and may touch views and the dialog.
		handler = new MyHandler(Looper.myLooper());
	}

	/**
	 * Assigned in initToListener and read from the worker threads when they post a reply.
	 */
	private MyHandler handler;

	@Override
	public void onClick(View v) {
		// The back button is exempt, so the screen can still be closed without device data.
		if (device == null && v.getId() != R.id.soundBack) {
			ToastUtils.showToast(this, getStringResouce(R.string.get_devinfo_failure),
					Toast.LENGTH_SHORT);
			return;
		}
		switch (v.getId()) {
		case R.id.soundBack:
			this.finish();
			break;
		case R.id.setonLine:
			// Worked case: with the flag on, false is requested and the reply is posted as
			// OPENONLINEREMOND. With the flag off, true is requested and the reply comes back as
			// CLOSEONLINEREMOND. The other three switches follow the same pattern with their own
			// key and codes.
			if (device.isOnlineRemind()) {
				showProDialog();
				// The native setting call runs on a new thread so the UI thread is not held while
				// it waits. The handler closes the dialog shown above whatever the reply turns out
				// to be.
				new Thread(new Runnable() {
					@Override
					public void run() {
						String result = PlatFormMediaPlayer
								.JniSetDevParamSetting(
										device.getDeviceId(),
										channelId,
										HfApplication.getInstance().buildJson(
												"onlineRemind", false),
										userName);
						// The raw reply string travels in obj and may be null; the handler treats
						// null as a failure.
						Message m = new Message();
						m.what = OPENONLINEREMOND;
						m.obj = result;
						handler.sendMessage(m);
					}
				}).start();
			} else {
				showProDialog();
				new Thread(new Runnable() {
					@Override
					public void run() {
						System.out.println("setting..........................");
						String result = PlatFormMediaPlayer
								.JniSetDevParamSetting(
										device.getDeviceId(),
										channelId,
										HfApplication.getInstance().buildJson(
												"onlineRemind", true),
										userName);
						System.out.println("result::33333" + result);
						Message m = new Message();
						m.what = CLOSEONLINEREMOND;
						m.obj = result;
						handler.sendMessage(m);
					}
				}).start();
			}
			break;
		case R.id.setoffLine:
			if (device.isOfflineRemind()) {
				showProDialog();
				new Thread(new Runnable() {
					@Override
					public void run() {
						String result = PlatFormMediaPlayer
								.JniSetDevParamSetting(
										device.getDeviceId(),
										channelId,
										HfApplication.getInstance().buildJson(
												"offlineRemind", false),
										userName);
						Message m = new Message();
						m.what = OPENOFFLINEREMOND;
						m.obj = result;
						handler.sendMessage(m);
					}
				}).start();
			} else {
				showProDialog();
				new Thread(new Runnable() {
					@Override
					public void run() {
						System.out.println("setting..........................");
						String result = PlatFormMediaPlayer
								.JniSetDevParamSetting(
										device.getDeviceId(),
										channelId,
										HfApplication.getInstance().buildJson(
												"offlineRemind", true),
										userName);
						System.out.println("result::33333" + result);
						Message m = new Message();
						m.what = CLOSEOFFLINEREMOND;
						m.obj = result;
						handler.sendMessage(m);
					}
				}).start();
			}
			break;
		case R.id.previewWarn:
			if (device.isUserConnRemind()) {
				showProDialog();
				new Thread(new Runnable() {
					@Override
					public void run() {
						String result = PlatFormMediaPlayer
								.JniSetDevParamSetting(
										device.getDeviceId(),
										channelId,
										HfApplication.getInstance().buildJson(
												"userConnRemind", false),
										userName);
						Message m = new Message();
						m.what = OPENLOOKREMOND;
						m.obj = result;
						handler.sendMessage(m);
					}
				}).start();
			} else {
				showProDialog();
				new Thread(new Runnable() {
					@Override
					public void run() {
						System.out.println("setting..........................");
						String result = PlatFormMediaPlayer
								.JniSetDevParamSetting(
										device.getDeviceId(),
										channelId,
										HfApplication.getInstance().buildJson(
												"userConnRemind", true),
										userName);
						System.out.println("result::33333" + result);
						Message m = new Message();
						m.what = CLOSELOOKREMOND;
						m.obj = result;
						handler.sendMessage(m);
					}
				}).start();
			}
			break;
		case R.id.updateWarn:
			if (device.isSystemUpdateRemind()) {
				showProDialog();
				new Thread(new Runnable() {
					@Override
					public void run() {
						String result = PlatFormMediaPlayer
								.JniSetDevParamSetting(
										device.getDeviceId(),
										channelId,
										HfApplication.getInstance().buildJson(
												"systemUpdateRemind", false),
										userName);
						Message m = new Message();
						m.what = OPENUPDATE;
						m.obj = result;
						handler.sendMessage(m);
					}
				}).start();
			} else {
				showProDialog();
				new Thread(new Runnable() {
					@Override
					public void run() {
						System.out.println("setting..........................");
						String result = PlatFormMediaPlayer
								.JniSetDevParamSetting(
										device.getDeviceId(),
										channelId,
										HfApplication.getInstance().buildJson(
												"systemUpdateRemind", true),
										userName);
						System.out.println("result::33333" + result);
						Message m = new Message();
						m.what = CLOSEUPDATE;
						m.obj = result;
						handler.sendMessage(m);
					}
				}).start();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 根据Id获取String资源文件
	 */
	private String getStringResouce(int strId) {
		return this.getResources().getString(strId);
	}

	/**
	 * Applies the workers' replies on the looper it was built with. Every case first closes the
	 * progress dialog, then shows a success or error toast.
	 */
	class MyHandler extends Handler {
		private MyHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// The code picks both the JSON key to read and which value counts as success: OPEN
			// codes succeed when the key reads false, CLOSE codes when it reads true.
			switch (msg.what) {
			case OPENONLINEREMOND:
				dismissDialog();
				// A null reply gets the error toast and leaves the flag and switch unchanged.
				if (msg.obj != null) {
					String result = (String) msg.obj;
					try {
						JSONObject jsonObj = new JSONObject(result);
						// Worked case: a reply of {"onlineRemind":false} sets the flag false,
						// shows success and redraws the switch as off. A reply of
						// {"onlineRemind":true} shows an error and changes nothing. A missing or
						// non-boolean key makes getBoolean throw JSONException, which lands in the
						// catch below, as does unparsable text.
						if (jsonObj.getBoolean("onlineRemind")) {
							ToastUtils.showToast(SoundWarningActivity.this,
									getStringResouce(R.string.setting_error),
									Toast.LENGTH_SHORT);
						} else {
							// The local flag changes only once the reply confirms it, so the next
							// tap requests the opposite value.
							device.setOnlineRemind(false);
							System.out.println("11111111111111111111");
							ToastUtils.showToast(SoundWarningActivity.this,
									getStringResouce(R.string.setting_succ),
									Toast.LENGTH_SHORT);
							setOrginState();
						}
					} catch (Exception e) {
						// Parse failures and a missing key are reported with the same toast as a
						// rejected change.
						e.printStackTrace();
						ToastUtils
								.showToast(SoundWarningActivity.this,
										getStringResouce(R.string.setting_error),
										Toast.LENGTH_SHORT);
					}
				} else {
					System.out.println("null!!!!!!!!!!!!!!!!");
					ToastUtils.showToast(SoundWarningActivity.this,
							getStringResouce(R.string.setting_error),
							Toast.LENGTH_SHORT);
				}
				break;
			case CLOSEONLINEREMOND:
				dismissDialog();
				// Same null check as the OPEN case, written as an early break. The locals in these
				// cases get distinct names (result, result1, ...) because every case shares the
				// one switch block scope.
				if (msg.obj == null) {
					System.out.println("null222222222222222222");
					ToastUtils.showToast(SoundWarningActivity.this,
							getStringResouce(R.string.setting_error),
							Toast.LENGTH_SHORT);
					break;
				}
				String result = (String) msg.obj;
				try {
					JSONObject jsonObj = new JSONObject(result);
					// Success here needs the key to read true, the reverse of the OPEN case above.
					if (jsonObj.getBoolean("onlineRemind")) {
						device.setOnlineRemind(true);
						ToastUtils.showToast(SoundWarningActivity.this,
								getStringResouce(R.string.setting_succ),
								Toast.LENGTH_SHORT);
						// Redraw only after the flag is set, so the switch shows as on.
						setOrginState();
					} else {
						ToastUtils.showToast(SoundWarningActivity.this,
								getStringResouce(R.string.setting_error),
								Toast.LENGTH_SHORT);
					}

				} catch (Exception e) {
					e.printStackTrace();
					ToastUtils.showToast(SoundWarningActivity.this,
							getStringResouce(R.string.setting_error),
							Toast.LENGTH_SHORT);
				}
				break;
			// The offline, preview and update cases repeat the online pair with the keys
			// offlineRemind, userConnRemind and systemUpdateRemind and their matching setters.
			case OPENOFFLINEREMOND:
				dismissDialog();
				if (msg.obj != null) {
					String result1 = (String) msg.obj;
					try {
						JSONObject jsonObj = new JSONObject(result1);
						if (jsonObj.getBoolean("offlineRemind")) {
							ToastUtils.showToast(SoundWarningActivity.this,
									getStringResouce(R.string.setting_error),
									Toast.LENGTH_SHORT);
						} else {
							device.setOfflineRemind(false);
							ToastUtils.showToast(SoundWarningActivity.this,
									getStringResouce(R.string.setting_succ),
									Toast.LENGTH_SHORT);
							setOrginState();
						}
					} catch (Exception e) {
						e.printStackTrace();
						ToastUtils
								.showToast(SoundWarningActivity.this,
										getStringResouce(R.string.setting_error),
										Toast.LENGTH_SHORT);
					}
				} else {
					ToastUtils.showToast(SoundWarningActivity.this,
							getStringResouce(R.string.setting_error),
							Toast.LENGTH_SHORT);
				}
				break;
			case CLOSEOFFLINEREMOND:
				dismissDialog();
				if (msg.obj == null) {
					ToastUtils.showToast(SoundWarningActivity.this,
							getStringResouce(R.string.setting_error),
							Toast.LENGTH_SHORT);
					break;
				}
				String result2 = (String) msg.obj;
				try {
					JSONObject jsonObj = new JSONObject(result2);
					if (jsonObj.getBoolean("offlineRemind")) {
						// Confirmed true, so the offline flag is set and the redraw below shows it
						// on.
						device.setOfflineRemind(true);
						ToastUtils.showToast(SoundWarningActivity.this,
								getStringResouce(R.string.setting_succ),
								Toast.LENGTH_SHORT);
						setOrginState();
					} else {
						ToastUtils.showToast(SoundWarningActivity.this,
								getStringResouce(R.string.setting_error),
								Toast.LENGTH_SHORT);
					}

				} catch (Exception e) {
					e.printStackTrace();
					ToastUtils.showToast(SoundWarningActivity.this,
							getStringResouce(R.string.setting_error),
							Toast.LENGTH_SHORT);
				}
				break;
			case OPENLOOKREMOND:
				dismissDialog();
				if (msg.obj != null) {
					String result3 = (String) msg.obj;
					try {
						JSONObject jsonObj = new JSONObject(result3);
						if (jsonObj.getBoolean("userConnRemind")) {
							ToastUtils.showToast(SoundWarningActivity.this,
									getStringResouce(R.string.setting_error),
									Toast.LENGTH_SHORT);
						} else {
							// Confirmed false, so the preview flag is cleared before the redraw.
							device.setUserConnRemind(false);
							ToastUtils.showToast(SoundWarningActivity.this,
									getStringResouce(R.string.setting_succ),
									Toast.LENGTH_SHORT);
							setOrginState();
						}
					} catch (Exception e) {
						e.printStackTrace();
						ToastUtils
								.showToast(SoundWarningActivity.this,
										getStringResouce(R.string.setting_error),
										Toast.LENGTH_SHORT);
					}
				} else {
					ToastUtils.showToast(SoundWarningActivity.this,
							getStringResouce(R.string.setting_error),
							Toast.LENGTH_SHORT);
				}
				break;
			case CLOSELOOKREMOND:
				dismissDialog();
				if (msg.obj == null) {
					ToastUtils.showToast(SoundWarningActivity.this,
							getStringResouce(R.string.setting_error),
							Toast.LENGTH_SHORT);
					break;
				}
				String result4 = (String) msg.obj;
				try {
					JSONObject jsonObj = new JSONObject(result4);
					if (jsonObj.getBoolean("userConnRemind")) {
						device.setUserConnRemind(true);
						ToastUtils.showToast(SoundWarningActivity.this,
								getStringResouce(R.string.setting_succ),
								Toast.LENGTH_SHORT);
						setOrginState();
					} else {
						ToastUtils.showToast(SoundWarningActivity.this,
								getStringResouce(R.string.setting_error),
								Toast.LENGTH_SHORT);
					}

				} catch (Exception e) {
					e.printStackTrace();
					ToastUtils.showToast(SoundWarningActivity.this,
							getStringResouce(R.string.setting_error),
							Toast.LENGTH_SHORT);
				}
				break;
			// Same shape as the cases above, for systemUpdateRemind: a false reply confirms that
			// the request to switch it off succeeded.
			case OPENUPDATE:
				dismissDialog();
				if (msg.obj != null) {
					String result5 = (String) msg.obj;
					try {
						JSONObject jsonObj = new JSONObject(result5);
						if (jsonObj.getBoolean("systemUpdateRemind")) {
							ToastUtils.showToast(SoundWarningActivity.this,
									getStringResouce(R.string.setting_error),
									Toast.LENGTH_SHORT);
						} else {
							device.setSystemUpdateRemind(false);
							ToastUtils.showToast(SoundWarningActivity.this,
									getStringResouce(R.string.setting_succ),
									Toast.LENGTH_SHORT);
							setOrginState();
						}
					} catch (Exception e) {
						e.printStackTrace();
						ToastUtils
								.showToast(SoundWarningActivity.this,
										getStringResouce(R.string.setting_error),
										Toast.LENGTH_SHORT);
					}
				} else {
					ToastUtils.showToast(SoundWarningActivity.this,
							getStringResouce(R.string.setting_error),
							Toast.LENGTH_SHORT);
				}
				break;
			case CLOSEUPDATE:
				dismissDialog();
				if (msg.obj == null) {
					ToastUtils.showToast(SoundWarningActivity.this,
							getStringResouce(R.string.setting_error),
							Toast.LENGTH_SHORT);
					break;
				}
				String result6 = (String) msg.obj;
				try {
					JSONObject jsonObj = new JSONObject(result6);
					// A true reply confirms that the request to switch it on succeeded. Any other
					// reply leaves the flag as it was.
					if (jsonObj.getBoolean("systemUpdateRemind")) {
						device.setSystemUpdateRemind(true);
						ToastUtils.showToast(SoundWarningActivity.this,
								getStringResouce(R.string.setting_succ),
								Toast.LENGTH_SHORT);
						setOrginState();
					} else {
						ToastUtils.showToast(SoundWarningActivity.this,
								getStringResouce(R.string.setting_error),
								Toast.LENGTH_SHORT);
					}

				} catch (Exception e) {
					e.printStackTrace();
					ToastUtils.showToast(SoundWarningActivity.this,
							getStringResouce(R.string.setting_error),
							Toast.LENGTH_SHORT);
				}
				break;
			default:
				break;
			}
		}
	}
}

/*
 * Shows and edits the settings of the device picked on an earlier screen, which it reads from the
 * application's business data under "select". On start it loads the device's parameters through a
 * blocking native call on a worker thread and parses them into a DevFromJni. Only after that load
 * succeeds does it ask the server for the latest firmware version. The lamp, volume, rotation,
 * firmware and warning actions need that load; renaming, changing Wi-Fi and deleting do not. Each
 * change runs a native set call or an HTTP post off the UI thread and sends a Message whose code
 * MyHandler, on the UI looper, turns into a toast and view update.
 */
package com.pellarel.rain.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.pellarel.rain.config.Consts;
import com.pellarel.PlatForm.PlatFormMediaPlayer;
import com.pellarel.rain.base.HfApplication;
import com.pellarel.rain.bean.DevFromJni;
import com.pellarel.rain.bean.DevVersionUpgrade;
import com.pellarel.rain.bean.DeviceInfo;
import com.pellarel.rain.factory.HttpInterfaceFactory;
import com.pellarel.rain.util.StringUtils;
import com.pellarel.rain.util.ToastUtils;
import com.pellarel.smallraindrops.again.R;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import roboguice.inject.InjectView;

/**
 * Handles clicks for every settings row and the popup's rotation images, and the volume bar's
 * release; the other two seek bar callbacks only log.
 */
public class DeviceSettingActivity extends BaseActivity implements
		View.OnClickListener, SeekBar.OnSeekBarChangeListener {

	@InjectView(R.id.deSetingBack)
	private ImageView DeBack;// 返回
	@InjectView(R.id.changeLin)
	private LinearLayout changeLin;// 更改设备名称
	@InjectView(R.id.warnLin)
	private LinearLayout warnLin;// 声光报警
	@InjectView(R.id.changeWifiLin)
	private LinearLayout changeWifiLin;// 更改wifi
	@InjectView(R.id.deleteLin)
	private LinearLayout deleteLin;// 删除设备
	@InjectView(R.id.deviceInfoLin)
	private LinearLayout deviceINfoLin;// 设备信息

	@InjectView(R.id.deviceName)
	private TextView nameText;// 设备名称
	@InjectView(R.id.statelight)
	private ImageView stateLight;// 指示灯
	/**
	 * Set in onCreate, and again in onRestart when "refresh" is true. It supplies the id used for
	 * the first parameter read, for unbinding and for the Wi-Fi change.
	 */
	private DeviceInfo selectDevice;// 选中的设备

	/**
	 * Read once in onCreate and handed to the rename screen as the "deviceName" extra.
	 */
	private String deviceName;// 设备名称

	/**
	 * Read from preferences in onCreate and passed as the last argument of every native call here.
	 */
	private String userName = "";
	/**
	 * Created in initToListener on the UI looper; every worker thread and HTTP callback in this
	 * class reports back through it.
	 */
	private MyHandler handler;
	/**
	 * Message codes for MyHandler. They only need to differ from each other and from the codes
	 * 11 and 22 and Consts' 2110 and 2114.
	 */
	private static final int BTNCHANGEVOICE = 2944;
	private static final int CAHNGEVOICE = 2943;
	/**
	 * Channel argument for every native call; nothing in this class assigns it after this
	 * initializer, so it stays 0.
	 */
	private int channelId = 0;
	private static final int CLOSELIGHTSTATE = 2614;
	private static final int GETLIGHTSTATE = 2613;
	private static final int GETSUCCTURN = 3015;
	private static final int DELETESUCCESS = 2926;
	private static final int CANNOTGET = 2927;
	/**
	 * Outcomes of getDevVersion: the server replied with code "0" and data that parsed, any
	 * failure, or parseable JSON whose data DevVersionUpgrade.parase rejected.
	 */
	private static final int GET_DEV_VERSION_SUCCESS = 501;
	private static final int GET_DEV_VERSION_FAIL = 502;
	private static final int GET_DEV_VERSION_PARASE_FAIL = 503;
	/**
	 * Outcomes of getStateLight(false); GETSUCCTURN is the success outcome of getStateLight(true),
	 * and both calls share GETDEVLAMPFAL for failure.
	 */
	private static final int GETDEVLAMPSUC = 3013;
	private static final int GETDEVLAMPFAL = 3014;
	/**
	 * Null until getStateLight parses a reply. After that, handlers update it only when the
	 * device's reply confirms a change, so it mirrors the device's last known settings.
	 */
	private DevFromJni devForJni;// 从设备得到的数据
	@InjectView(R.id.voiceSeek)
	private SeekBar voiceSeek;
	@InjectView(R.id.voiceDowm)
	private ImageView voiceDown;// 音量键-
	@InjectView(R.id.voiveUp)
	private ImageView voiceUp;// 音量+
	@InjectView(R.id.imageLin)
	private LinearLayout imageLin;// 画面倒置
	@InjectView(R.id.upImg)
	private ImageView upImg;// 是否需要更新
	@InjectView(R.id.fimUpdata)
	private LinearLayout fimUpdata;// 固件更新
	@InjectView(R.id.deviceVersion)
	private TextView deviceVersion;
	/**
	 * Assigned in the getDevVersion callback before its message is sent, so MyHandler sees the new
	 * value. Its version is compared with the device firmware, and its url feeds the update call.
	 */
	private DevVersionUpgrade devVersionUpgrade;
	/** 当前选择的音量设置 */
	private int currentVoiceSelect = 0;
	/**
	 * Built once in initToListener and shown centered when the picture-rotation row is tapped.
	 */
	private PopupWindow framePop;
	/**
	 * Found in the popup's layout by getFramePop rather than injected, so they are null until that
	 * method runs.
	 */
	private ImageView topImg, bottomImg;

	@InjectView(R.id.devStatusLampLin)
	private LinearLayout deLampLin;

	/**
	 * Message codes for rotation replies. MyHandler confirms each against the reply's
	 * screenRotation value: 1 for IMAGETOP, 3 for IMAGELEFT, 2 for IMAGERIGHT and 4 for
	 * IMAGEBOTTOM.
	 */
	private static final int IMAGETOP = 2726;
	private static final int IMAGELEFT = 2727;
	private static final int IMAGERIGHT = 2728;
	private static final int IMAGEBOTTOM = 2729;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// RoboGuice fills the @InjectView fields when the content view is set, so this must come
		// before any of them is touched.
		setContentView(R.layout.device_setting_activity);
		// Precondition: the previous screen must have stored a DeviceInfo under "select"; the next
		// line dereferences it.
		selectDevice = (DeviceInfo) HfApplication.getInstance()
				.getBusinessDate("select");
		deviceName = selectDevice.getDeviceName();
		nameText.setText(deviceName);
		userName = HfApplication.getInstance().getPreference("userName");
		// Must run before getStateLight, because it creates the handler the worker thread posts
		// to.
		initToListener();
		// false makes a successful reply fill this screen's lamp, volume and rotation views
		// instead of opening the detail screen.
		getStateLight(false);
		System.out.println("userName::" + userName);

	}

	/**
	 * 获取设备版本信息，以便更新
	 */
	public void getDevVersion() {
		Map<String, String> params = new HashMap<String, String>();
		params.put("device_type", "HI3518E_OV9732");
		params.put("session_id",
				HfApplication.getInstance().getPreference("sessionId"));

		// The device type and the preference session id are the only parameters. The callback
		// turns the reply into exactly one handler message on every path.
		HttpInterfaceFactory.getPost("service/service/getdeviceversion?", params, "",
				new HttpInterfaceFactory.postCallBack() {

					@Override
					public void responseSuccess(String response) {
						System.out.println("GET_DEV_RESPONSE_SUCCESS:"
								+ response);
						Log.d("GET_DEV_RESPONSE", "GET_DEV_RESPONSE====" + response);
						Message msg = new Message();
						try {
							JSONObject backdata = new JSONObject(response);
							// optString returns "" rather than null for a missing key, so a reply
							// without "code" falls through to GET_DEV_VERSION_FAIL.
							String code = backdata.optString("code");
							if (code != null && "0".equals(code)) {
								// The field is set before the message is sent; a null result from
								// parase means the data could not be read and becomes
								// GET_DEV_VERSION_PARASE_FAIL.
								devVersionUpgrade = DevVersionUpgrade.parase(
										backdata.optString("data"));
								if (devVersionUpgrade != null) {
									msg.what = GET_DEV_VERSION_SUCCESS;
								} else {
									msg.what = GET_DEV_VERSION_PARASE_FAIL;
								}
							} else {
								msg.what = GET_DEV_VERSION_FAIL;
							}
						} catch (JSONException e) {
							System.out.println("GET_DEV_RESPONSE_JSONEXCEPTION:"
									+ e.toString());
							e.printStackTrace();
							msg.what = GET_DEV_VERSION_FAIL;
						}
						handler.sendMessage(msg);
					}

					@Override
					public void responseError(int errorCode) {
						System.out.println("GET_DEV_RESPONSE_FAIL:"
								+ errorCode);
						Message msg = new Message();
						msg.what = GET_DEV_VERSION_FAIL;
						handler.sendMessage(msg);
					}
				});
	}

	/**
	 * Reads all device parameters in one native call on a new thread. fromTurn picks the success
	 * message: true opens the detail screen through GETSUCCTURN, false fills this screen through
	 * GETDEVLAMPSUC. Any failure sends GETDEVLAMPFAL.
	 */
	private void getStateLight(final boolean fromTurn) {
		// Dismissed by whichever of GETDEVLAMPSUC, GETSUCCTURN or GETDEVLAMPFAL arrives; each of
		// those handler cases calls dismissDialog.
		showProDialog();
		new Thread(new Runnable() {

			@Override
			public void run() {
				// Blocking native call, which is why it runs on this worker thread rather than the
				// UI thread.
				String state = PlatFormMediaPlayer.JniGetDevParamSetting(
						selectDevice.getDeviceId(), channelId, HfApplication
								.getInstance().buildJson("", ""), userName);
				// A null or empty reply counts as failure before any parsing is tried.
				if (state == null || state.equals("")) {
					Message m = new Message();
					m.what = GETDEVLAMPFAL;
					handler.sendMessage(m);
					System.out.println("22222222222222");
				} else {
					System.out.println("get Result::"
							+ StringUtils.replaceBlank(state));
					String result="";
					try {
						// If the re-decoding throws, result stays "" and the JSON parse below
						// fails, which reports GETDEVLAMPFAL.
						result = new String(state.getBytes(),"utf-8");
					} catch (UnsupportedEncodingException e1) {
						e1.printStackTrace();
					}
					System.out.println("result:::"+result);
					JSONObject jo;
					try {
						jo = new JSONObject(result);
						// Each getString, getBoolean and getInt throws JSONException when its key
						// is missing or has the wrong type. The catch below turns that into
						// GETDEVLAMPFAL.
						devForJni = new DevFromJni();
						devForJni.setDevSdkVer(jo.getString("devSdkVer"));
						devForJni.setAlarmOn(jo.getBoolean("alarmOn"));
						devForJni.setDeviceId(jo.getString("serialNum"));
						devForJni.setDevName(jo.getString("devName"));
						devForJni.setDevStatusLamp(jo
								.getBoolean("devStatusLamp"));

						devForJni.setDevVolume(jo.getInt("devVolume"));
						devForJni.setFirmVersion(jo.getString("firmVer"));
						devForJni.setIp(jo.getString("ip"));
						devForJni.setMac(jo.getString("mac"));
						devForJni.setOfflineRemind(jo
								.getBoolean("offlineRemind"));
						devForJni.setOnlineRemind(jo.getBoolean("onlineRemind"));
						devForJni.setSystemUpdateRemind(jo
								.getBoolean("systemUpdateRemind"));
						devForJni.setUserConnRemind(jo
								.getBoolean("userConnRemind"));
						devForJni.setWifiName(jo.getString("wifiSSID"));
						devForJni.setScreenOration(jo.getInt("screenRotation"));
						if (fromTurn) {
							Message m = new Message();
							m.what = GETSUCCTURN;
							handler.sendMessage(m);
						} else {
							Message m = new Message();
							m.what = GETDEVLAMPSUC;
							handler.sendMessage(m);

						}
					} catch (Exception e) {
						e.printStackTrace();
						Message m = new Message();
						m.what = GETDEVLAMPFAL;
						handler.sendMessage(m);
					}
				}
			}
		}).start();
	}

	private void initToListener() {
		DeBack.setOnClickListener(this);
		changeLin.setOnClickListener(this);
		warnLin.setOnClickListener(this);
		changeWifiLin.setOnClickListener(this);
		deleteLin.setOnClickListener(this);
		deviceINfoLin.setOnClickListener(this);
		// Looper.myLooper() here is the looper of the thread running onCreate, the UI thread, so
		// handleMessage can touch views.
		handler = new MyHandler(Looper.myLooper());
		imageLin.setOnClickListener(this);
		// getFramePop assigns topImg and bottomImg, so this call must precede the two
		// setOnClickListener calls on them below.
		framePop = getFramePop();
		fimUpdata.setOnClickListener(this);
		stateLight.setOnClickListener(this);
		deLampLin.setOnClickListener(this);
		topImg.setOnClickListener(this);
		bottomImg.setOnClickListener(this);
		voiceDown.setOnClickListener(this);
		voiceUp.setOnClickListener(this);
		voiceSeek.setOnSeekBarChangeListener(this);

	}

	private void showDialog() {
		AlertDialog.Builder build = new AlertDialog.Builder(this);
		build.setTitle(getStringResouce(R.string.device_setting_delete_title));
		build.setMessage(R.string.device_setting_delete_message);
		build.setPositiveButton(getStringResouce(R.string.positive),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// The progress dialog stays up until one of the four messages deleteDevice
						// can send reaches the handler; each of those cases dismisses it.
						showProDialog();
						new Thread(new Runnable() {

							@Override
							public void run() {
								System.out
										.println("unbind/.................................");
								// Runs on this worker thread; its HTTP callback reports through
								// the handler.
								deleteDevice();
							}
						}).start();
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

	protected void deleteDevice() {
		Map<String, String> params = new HashMap<String, String>();
		params.put("device_id", selectDevice.getDeviceId());
		// Unlike getDevVersion, this takes the session id from business data rather than from
		// preferences.
		params.put("session_id",
				(String) HfApplication.getInstance().getBusinessDate(
						"sessionId"));
		// The third argument is the login password from business data, passed through to
		// HttpInterfaceFactory.getPost.
		HttpInterfaceFactory.getPost("service/service/unbinddevice?", params,
				(String) HfApplication.getInstance()
						.getBusinessDate("loginPwd"),
				new HttpInterfaceFactory.postCallBack() {

					@Override
					public void responseSuccess(String response) {
						JSONObject jo;

						try {
							jo = new JSONObject(response);
							// getInt throws when "code" is missing or not a number, and the catch
							// below turns that into SYSTEMERROR.
							int code = jo.getInt("code");
							// Code 0 sends DELETESUCCESS and code 1018 sends CANNOTGET. Every
							// other code sends SYSTEMERROR.
							if (code == 0) {
								Message m = new Message();
								m.what = DELETESUCCESS;
								handler.sendMessage(m);
							} else if (code == 1018) {
								Message m = new Message();
								m.what = CANNOTGET;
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
						// A transport error is shown as a timeout, whatever errorCode was.
						Message m = new Message();
						m.what = Consts.CONNECT_TIME_OUT;
						handler.sendMessage(m);
					}
				});
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.deSetingBack:
			finish();
			break;
		case R.id.changeLin:
			Intent i = new Intent(this, ChangeDeviceNameActivity.class);
			i.putExtra("deviceName", deviceName);
			startActivity(i);
			break;
		case R.id.warnLin:
			// The warning screen needs the loaded parameters; before the first successful load
			// only a toast appears.
			if (devForJni == null) {
				ToastUtils.showToast(this, getStringResouce(R.string.get_devinfo_failure),
						Toast.LENGTH_SHORT);
			} else {
				Intent intent = new Intent(this, SoundWarningActivity.class);
				startActivity(intent);
			}
			break;
		case R.id.statelight:
			// Asks the device for the lamp state opposite to the cached one. Nothing happens until
			// the parameters have loaded.
			if (devForJni != null) {
				System.out.println("111111111111111111");
				if (devForJni.isDevStatusLamp()) {
					System.out.println("2222222222222");
					showProDialog();
					new Thread(new Runnable() {

						@Override
						public void run() {
							// The lamp is on, so this requests off. GETLIGHTSTATE treats the reply
							// as success only if it reports devStatusLamp false.
							String result = PlatFormMediaPlayer
									.JniSetDevParamSetting(devForJni
											.getDeviceId(), channelId,
											HfApplication.getInstance()
													.buildJson("devStatusLamp",
															false), userName);
							System.out.println("333:" + result);
							Message m = new Message();
							m.what = GETLIGHTSTATE;
							m.obj = result;
							handler.sendMessage(m);
						}
					}).start();

				} else {
					showProDialog();
					new Thread(new Runnable() {

						@Override
						public void run() {

							// The lamp is off, so this requests on. CLOSELIGHTSTATE treats the
							// reply as success only if it reports devStatusLamp true.
							String result = PlatFormMediaPlayer
									.JniSetDevParamSetting(devForJni
											.getDeviceId(), channelId,
											HfApplication.getInstance()
													.buildJson("devStatusLamp",
															true), userName);
							Message m = new Message();
							m.what = CLOSELIGHTSTATE;
							m.obj = result;
							handler.sendMessage(m);
						}
					}).start();

				}
			}
			break;

		case R.id.imageLin:
			framePop.showAtLocation(imageLin, Gravity.CENTER, 0, 0);
			break;
		case R.id.voiceDowm:
			if (devForJni != null) {
				// At 0 a toast replaces the request, so the volume never goes below zero by this
				// button.
				if (currentVoiceSelect <= 0) {
					ToastUtils.showToast(this, getStringResouce(R.string.minlimit),
							Toast.LENGTH_SHORT);
					return;
				}
				showProDialog();
				new Thread(new Runnable() {

					@Override
					public void run() {

						final String result1;
						// Steps down by 2 and never below 0. With currentVoiceSelect 1, 1 - 2 =
						// -1, so 0 is sent; after a non-null reply the field becomes -1 and is
						// clamped to 0.
						if ((currentVoiceSelect - 2) < 0) {
							result1 = PlatFormMediaPlayer
									.JniSetDevParamSetting(devForJni
											.getDeviceId(), channelId,
											HfApplication.getInstance()
													.buildJson("devVolume", 0),
											userName);
						} else {
							result1 = PlatFormMediaPlayer
									.JniSetDevParamSetting(
											devForJni.getDeviceId(),
											channelId,
											HfApplication.getInstance()
													.buildJson(
															"devVolume",
															currentVoiceSelect - 2),
											userName);
						}
						System.out.println("333:" + result1);
						// Only a non-null reply moves the local volume; BTNCHANGEVOICE then shows
						// the error or moves the bar.
						if (result1 != null) {
							currentVoiceSelect = currentVoiceSelect - 2;
							if (currentVoiceSelect < 0) {
								currentVoiceSelect = 0;
							}
						}
						Message m = new Message();
						m.what = BTNCHANGEVOICE;
						m.obj = result1;
						handler.sendMessage(m);
					}
				}).start();
			}
			break;
		case R.id.voiveUp:
			if (devForJni != null) {
				// Only an exact 100 is blocked. Values below it step up by 2 and are clamped.
				if (currentVoiceSelect == 100) {
					ToastUtils.showToast(this, getStringResouce(R.string.maxlimit),
							Toast.LENGTH_SHORT);
					return;
				}
				showProDialog();
				new Thread(new Runnable() {

					@Override
					public void run() {
						final String resu;
						// With currentVoiceSelect 99, 99 + 2 = 101 > 100, so 100 is sent; after a
						// non-null reply the field becomes 101 and is clamped to 100.
						if ((currentVoiceSelect + 2) > 100) {
							resu = PlatFormMediaPlayer
									.JniSetDevParamSetting(devForJni
											.getDeviceId(), channelId,
											HfApplication.getInstance()
													.buildJson("devVolume",
															100), userName);
						} else {
							resu = PlatFormMediaPlayer
									.JniSetDevParamSetting(devForJni
											.getDeviceId(), channelId,
											HfApplication.getInstance()
													.buildJson(
															"devVolume",
															currentVoiceSelect + 2),
											userName);
						}
						System.out.println("333:" + resu);
						if (resu != null) {
							currentVoiceSelect = currentVoiceSelect + 2;
							if (currentVoiceSelect > 100) {
								currentVoiceSelect = 100;
							}
						}
						Message m = new Message();
						m.what = BTNCHANGEVOICE;
						m.obj = resu;
						handler.sendMessage(m);
					}
				}).start();
			}
			break;
		// 固件更新
		case R.id.fimUpdata:
			// The dialog opens only when the server version is known and differs from the firmware
			// the device reported. After a successful update, case 11 makes them equal, so later
			// taps do nothing.
			if (devForJni != null) {

				// 比较版本信息
				if (devVersionUpgrade != null && !devVersionUpgrade.version.equals(devForJni.getFirmVersion())) {

					showAlertDialog();
				}
			}
			break;
		case R.id.deviceInfoLin:
			if (devForJni != null) {
				// The detail screen gets the parameters through business data under "devForJni".
				HfApplication.getInstance().saveBusinessDate("devForJni", devForJni);
				Intent intenet2 = new Intent(DeviceSettingActivity.this, DeviceDetailActivity.class);
				startActivity(intenet2);
			} else {
				// Not loaded yet: reload with fromTurn true, so a successful reply opens the
				// detail screen through GETSUCCTURN.
				getStateLight(true);
			}
			break;
		case R.id.changeWifiLin:
			Intent in = new Intent(DeviceSettingActivity.this,
					ConnStepOneNextActivity.class);
			// The connection screen gets the device id through business data under "captureSn" and
			// the changeWifi extra. This screen closes behind it.
			HfApplication.getInstance().saveBusinessDate("captureSn",
					selectDevice.getDeviceId());
			in.putExtra("changeWifi", true);
			startActivity(in);
			finish();

			break;
		case R.id.deleteLin:
			showDialog();
			break;
		case R.id.imgTop:
			// 已是该角度时不处理
			if (devForJni != null && devForJni.getScreenOration() != 1) {
				// The IMAGETOP case updates devForJni and the popup images only if the reply
				// reports screenRotation 1.
				showProDialog();
				new Thread(new Runnable() {

					@Override
					public void run() {
						String res = PlatFormMediaPlayer
								.JniSetDevParamSetting(devForJni.getDeviceId(),
										channelId, HfApplication.getInstance()
												.buildJson("screenRotation", 1),
										userName);
						Message m = new Message();
						m.what = IMAGETOP;
						m.obj = res;
						handler.sendMessage(m);
					}
				}).start();
			}
			break;
		case R.id.imgBottom:
			// 已是该角度时不处理
			if (devForJni != null && devForJni.getScreenOration() != 4) {
				// The IMAGEBOTTOM case updates devForJni and the popup images only if the reply
				// reports screenRotation 4.
				showProDialog();
				new Thread(new Runnable() {

					@Override
					public void run() {
						String result = PlatFormMediaPlayer
								.JniSetDevParamSetting(devForJni.getDeviceId(),
										channelId, HfApplication.getInstance()
												.buildJson("screenRotation", 4),
										userName);
						Message m = new Message();
						m.what = IMAGEBOTTOM;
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
	 * 固件更新提示窗
	 */
	public void showAlertDialog() {
		AlertDialog.Builder build = new AlertDialog.Builder(this);
		build.setTitle(getStringResouce(R.string.alart_update_title));
		build.setMessage(getStringResouce(R.string.alert_update_message));
		build.setPositiveButton(getStringResouce(R.string.positive),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						showProDialog();
						new Thread(new Runnable() {

							@Override
							public void run() {
								// Passes the server-provided url to the device. A return of 0
								// sends code 11 carrying the new version, and any other value
								// sends 22.
								int result = PlatFormMediaPlayer
										.JniSystemUpdate(devForJni.getDeviceId(),
												0, devVersionUpgrade.url,
												userName);

								System.out.println("!!!!!!!!!!!!!!!!!!!!" + result);
								if (result == 0) {
									System.out.println("GET_DEV_VERSION_SUCCESS==result");
									Message m = new Message();
									m.obj = devVersionUpgrade.version;
									m.what = 11;
									handler.sendMessage(m);
								} else {
									Message m = new Message();
									m.what = 22;
									handler.sendMessage(m);
								}
							}
						}).start();
					}
				});
		// AlertDialog buttons close the dialog themselves, so cancel needs no body.
		build.setNegativeButton(getStringResouce(R.string.cancle),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				});
		build.show();
	}

	/**
	 * Runs on the UI looper and is the only place this screen changes views after background work.
	 * Every case that follows a progress dialog calls dismissDialog before anything else.
	 */
	class MyHandler extends Handler {
		private MyHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// Update accepted: store the new version in devForJni so the firmware row's comparison
			// now matches, and hide the update mark.
			case 11:
				dismissDialog();
				upImg.setVisibility(View.GONE);
				ToastUtils.showToast(DeviceSettingActivity.this,
						getStringResouce(R.string.dev_version_update_success),
						Toast.LENGTH_LONG);
				deviceVersion.setText(getStringResouce(R.string.has_new_version)
						+ (String) msg.obj);
				devForJni.setFirmVersion((String) msg.obj);
				break;
			case 22:
				dismissDialog();
				ToastUtils.showToast(DeviceSettingActivity.this,
						getStringResouce(R.string.dev_version_update_fail),
						Toast.LENGTH_SHORT);
				break;
			// Reads devForJni without a null check. That holds because getDevVersion is called
			// only from GETDEVLAMPSUC, after devForJni is set.
			case GET_DEV_VERSION_SUCCESS:
				if (devVersionUpgrade != null && !devForJni.getFirmVersion().equals(
						devVersionUpgrade.version)) {
					System.out.println("GET_DEV_VERSION_SUCCESS++++++++" + "devVersionUpgrade" +
							devForJni.getFirmVersion());
					deviceVersion.setText(getStringResouce(R.string.has_new_version)
							+ devForJni.getFirmVersion());
					upImg.setVisibility(View.VISIBLE);
				} else if (devVersionUpgrade != null && devForJni.getFirmVersion().equals(
						devVersionUpgrade.version)) {
					deviceVersion.setText(getStringResouce(R.string.has_new_version)
							+ devForJni.getFirmVersion());
					upImg.setVisibility(View.GONE);
				} else if (devVersionUpgrade == null) {
					upImg.setVisibility(View.GONE);
				}
				break;
			// The obj checks only log; every failure hides the update mark and shows the same
			// toast.
			case GET_DEV_VERSION_FAIL:
				if ("2".equals(msg.obj)) {
					System.out.println("2222222222");
				} else if ("3".equals(msg.obj)) {
					System.out.println("3333333333");
				}
				upImg.setVisibility(View.GONE);
				ToastUtils.showToast(DeviceSettingActivity.this,
						getStringResouce(R.string.get_devversion_failure),
						Toast.LENGTH_SHORT);
				break;
			case GET_DEV_VERSION_PARASE_FAIL:
				upImg.setVisibility(View.GONE);
				ToastUtils.showToast(DeviceSettingActivity.this,
						getStringResouce(R.string.parse_devversion_fail),
						Toast.LENGTH_SHORT);
				break;
			case CANNOTGET:
				dismissDialog();
				ToastUtils.showToast(DeviceSettingActivity.this,
						getStringResouce(R.string.setting_delete_not_exist),
						Toast.LENGTH_SHORT);
				break;
			case DELETESUCCESS:
				// The native unbind runs on its own thread; its result is only logged, and the
				// screen closes without waiting for it.
				new Thread(new Runnable() {
					@Override
					public void run() {
						int ret = PlatFormMediaPlayer.JniDeviceUnbind(
								selectDevice.getDeviceId(), channelId, userName);
						if(ret < 0){
							System.out.println("device unbind failure");
						}
					}
				}).start();
				dismissDialog();
				ToastUtils.showToast(DeviceSettingActivity.this,
						getStringResouce(R.string.setting_delete_success),
						Toast.LENGTH_SHORT);
				// Sets "refresh" to true in business data, where other screens reading that key
				// can see the device list changed.
				HfApplication.getInstance().saveBusinessDate("refresh", true);
				finish();
				break;
			case Consts.CONNECT_TIME_OUT:
				dismissDialog();
				ToastUtils.showToast(DeviceSettingActivity.this,
						getStringResouce(R.string.step_set_bind_timeout),
						Toast.LENGTH_SHORT);
				break;
			case Consts.SYSTEMERROR:
				dismissDialog();
				ToastUtils.showToast(DeviceSettingActivity.this,
						getStringResouce(R.string.loading_system_error),
						Toast.LENGTH_SHORT);
				break;
			case GETSUCCTURN:
				dismissDialog();
				HfApplication.getInstance().saveBusinessDate("devForJni",
						devForJni);
				Intent intenet2 = new Intent(DeviceSettingActivity.this,
						DeviceDetailActivity.class);
				startActivity(intenet2);
				break;
			case GETDEVLAMPFAL:
				dismissDialog();
				ToastUtils.showToast(DeviceSettingActivity.this,
						getStringResouce(R.string.get_devinfo_failure),
						Toast.LENGTH_SHORT);
				break;
			case GETDEVLAMPSUC:
				dismissDialog();
				HfApplication.getInstance().saveBusinessDate("devForJni",
						devForJni);
				// Device ids beginning with "52" hide the status-lamp row.
				if (devForJni.getDeviceId().startsWith("52")) {
					deLampLin.setVisibility(View.GONE);
				}
				setFrameImg(devForJni.getScreenOration());
				if (devForJni.isDevStatusLamp()) {
					stateLight
							.setImageResource(R.drawable.btn_setting_options_on);
				} else {
					stateLight
							.setImageResource(R.drawable.btn_setting_options_off);
				}
				
				// Seeds the local volume from the device, so the +/- limits and the seek bar's
				// unchanged check compare against the real value.
				currentVoiceSelect = devForJni.getDevVolume();
				voiceSeek.setProgress(devForJni.getDevVolume());
				// The firmware check starts only here, after devForJni exists, which its reply
				// handler depends on.
				getDevVersion();
				break;
			// Both branches reset the bar to currentVoiceSelect. If the volume was 40 and the bar
			// was dragged to 70, a null reply snaps it back to 40; a non-null reply had already
			// set the field to 70.
			case CAHNGEVOICE:
				dismissDialog();
				if (msg.obj == null) {
					ToastUtils.showToast(DeviceSettingActivity.this,
							getStringResouce(R.string.setting_error),
							Toast.LENGTH_SHORT);
					voiceSeek.setProgress(currentVoiceSelect);
				} else {
					voiceSeek.setProgress(currentVoiceSelect);
				}

				break;
			// On failure the bar is left alone; the +/- buttons never moved it before the reply.
			case BTNCHANGEVOICE:
				dismissDialog();
				if (msg.obj == null) {
					ToastUtils.showToast(DeviceSettingActivity.this,
							getStringResouce(R.string.setting_error),
							Toast.LENGTH_SHORT);
				} else {
					voiceSeek.setProgress(currentVoiceSelect);
				}
				break;
			// Reply to the turn-off request: only a reported false counts as success and updates
			// the cache and icon.
			case GETLIGHTSTATE:
				dismissDialog();
				if (msg.obj == null) {
					ToastUtils.showToast(DeviceSettingActivity.this,
							getStringResouce(R.string.setting_error),
							Toast.LENGTH_SHORT);
				} else {
					String result = (String) msg.obj;
					try {
						JSONObject jo = new JSONObject(result);
						boolean isOpenLight = jo.getBoolean("devStatusLamp");
						if (isOpenLight) {
							ToastUtils.showToast(DeviceSettingActivity.this,
									getStringResouce(R.string.setting_error),
									Toast.LENGTH_SHORT);
						} else {
							devForJni.setDevStatusLamp(false);
							ToastUtils.showToast(DeviceSettingActivity.this,
									getStringResouce(R.string.setting_succ),
									Toast.LENGTH_SHORT);
							stateLight
									.setImageResource(R.drawable.btn_setting_options_off);
						}
					} catch (Exception e) {
						e.printStackTrace();
						ToastUtils.showToast(DeviceSettingActivity.this,
								getStringResouce(R.string.setting_error),
								Toast.LENGTH_SHORT);
					}
				}
				break;
			// Reply to the turn-on request: only a reported true counts as success and updates the
			// cache and icon.
			case CLOSELIGHTSTATE:
				dismissDialog();
				if (msg.obj == null) {
					ToastUtils.showToast(DeviceSettingActivity.this,
							getStringResouce(R.string.setting_error),
							Toast.LENGTH_SHORT);
				} else {
					String result = (String) msg.obj;
					try {
						JSONObject jo = new JSONObject(result);
						boolean isOpenLight = jo.getBoolean("devStatusLamp");
						if (isOpenLight) {
							devForJni.setDevStatusLamp(true);
							ToastUtils.showToast(DeviceSettingActivity.this,
									getStringResouce(R.string.setting_succ),
									Toast.LENGTH_SHORT);
							stateLight
									.setImageResource(R.drawable.btn_setting_options_on);
						} else {
							ToastUtils.showToast(DeviceSettingActivity.this,
									getStringResouce(R.string.setting_error),
									Toast.LENGTH_SHORT);
						}
					} catch (Exception e) {
						e.printStackTrace();
						ToastUtils.showToast(DeviceSettingActivity.this,
								getStringResouce(R.string.setting_error),
								Toast.LENGTH_SHORT);
					}
				}
				break;
			// A reply without screenRotation throws, and the catch shows the same error toast as a
			// wrong value.
			case IMAGETOP:
				dismissDialog();
				if (msg.obj == null) {
					ToastUtils.showToast(DeviceSettingActivity.this,
							getStringResouce(R.string.setting_error),
							Toast.LENGTH_SHORT);

				} else {
					String res = (String) msg.obj;
					JSONObject jo;
					try {
						jo = new JSONObject(res);
						int ori = jo.getInt("screenRotation");
						if (ori == 1) {
							devForJni.setScreenOration(1);
							ToastUtils.showToast(DeviceSettingActivity.this,
									getStringResouce(R.string.setting_succ),
									Toast.LENGTH_SHORT);
							setFrameImg(1);
						} else {
							ToastUtils.showToast(DeviceSettingActivity.this,
									getStringResouce(R.string.setting_error),
									Toast.LENGTH_SHORT);
						}
					} catch (Exception e) {
						e.printStackTrace();
						ToastUtils.showToast(DeviceSettingActivity.this,
								getStringResouce(R.string.setting_error),
								Toast.LENGTH_SHORT);
					}
				}
				break;
			// Confirms a request for rotation 3; the cache and images change only when the reply
			// reports 3.
			case IMAGELEFT:
				dismissDialog();
				if (msg.obj == null) {
					ToastUtils.showToast(DeviceSettingActivity.this,
							getStringResouce(R.string.setting_error),
							Toast.LENGTH_SHORT);
				} else {
					String result = (String) msg.obj;
					JSONObject jo;
					try {
						jo = new JSONObject(result);
						int ori = jo.getInt("screenRotation");
						if (ori != 3) {
							ToastUtils.showToast(DeviceSettingActivity.this,
									getStringResouce(R.string.setting_error),
									Toast.LENGTH_SHORT);
						} else {
							devForJni.setScreenOration(3);
							ToastUtils.showToast(DeviceSettingActivity.this,
									getStringResouce(R.string.setting_succ),
									Toast.LENGTH_SHORT);
							setFrameImg(3);
						}

					} catch (Exception e) {
						e.printStackTrace();
						ToastUtils.showToast(DeviceSettingActivity.this,
								getStringResouce(R.string.setting_error),
								Toast.LENGTH_SHORT);
					}
				}
				break;
			// Confirms a request for rotation 2; the cache and images change only when the reply
			// reports 2.
			case IMAGERIGHT:
				dismissDialog();
				if (msg.obj == null) {
					ToastUtils.showToast(DeviceSettingActivity.this,
							getStringResouce(R.string.setting_error),
							Toast.LENGTH_SHORT);

				} else {
					String re = (String) msg.obj;
					JSONObject jo;
					try {
						jo = new JSONObject(re);
						int ori = jo.getInt("screenRotation");
						if (ori != 2) {
							ToastUtils.showToast(DeviceSettingActivity.this,
									getStringResouce(R.string.setting_error),
									Toast.LENGTH_SHORT);
						} else {
							devForJni.setScreenOration(2);
							ToastUtils.showToast(DeviceSettingActivity.this,
									getStringResouce(R.string.setting_succ),
									Toast.LENGTH_SHORT);
							setFrameImg(2);
						}

					} catch (Exception e) {
						e.printStackTrace();
						ToastUtils.showToast(DeviceSettingActivity.this,
								getStringResouce(R.string.setting_error),
								Toast.LENGTH_SHORT);
					}
				}
				break;
			// Confirms a request for rotation 4; the cache and images change only when the reply
			// reports 4.
			case IMAGEBOTTOM:
				dismissDialog();
				if (msg.obj == null) {
					ToastUtils.showToast(DeviceSettingActivity.this,
							getStringResouce(R.string.setting_error),
							Toast.LENGTH_SHORT);
				} else {
					String result = (String) msg.obj;
					JSONObject jo;
					try {
						jo = new JSONObject(result);
						int ori = jo.getInt("screenRotation");
						if (ori != 4) {
							ToastUtils.showToast(DeviceSettingActivity.this,
									getStringResouce(R.string.setting_error),
									Toast.LENGTH_SHORT);
						} else {
							devForJni.setScreenOration(4);
							ToastUtils.showToast(DeviceSettingActivity.this,
									getStringResouce(R.string.setting_succ),
									Toast.LENGTH_SHORT);
							setFrameImg(4);
						}

					} catch (Exception e) {
						e.printStackTrace();
						ToastUtils.showToast(DeviceSettingActivity.this,
								getStringResouce(R.string.setting_error),
								Toast.LENGTH_SHORT);
					}
				}
				break;
			default:
				break;
			}

		}

	}

	// 当按下返回键的时候
	@Override
	public void onBackPressed() {
		// Closes the rotation popup first if it is open, then lets the activity handle back as
		// usual.
		if (framePop.isShowing()) {
			framePop.dismiss();
		}
		super.onBackPressed();
	}

	private PopupWindow getFramePop() {
		View view = LayoutInflater.from(DeviceSettingActivity.this).inflate(
				R.layout.frame_pop_layout, null);
		PopupWindow pop = new PopupWindow(view, LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		topImg = (ImageView) view.findViewById(R.id.imgTop);
		bottomImg = (ImageView) view.findViewById(R.id.imgBottom);
		// A focusable popup with a non-null background can be dismissed by touching outside it or
		// pressing back.
		pop.setFocusable(true);
		pop.setBackgroundDrawable(new BitmapDrawable());
		return pop;
	}

	/**
	 * Rotation 1 shows the top image in its "down" state and 4 the bottom one. Every other value,
	 * including 2 and 3, shows both in the normal state.
	 */
	private void setFrameImg(int screenLocation) {
		if (screenLocation == 1) {
			topImg.setImageResource(R.drawable.pic_setting_screen_90_down);
			bottomImg.setImageResource(R.drawable.pic_setting_screen_270_nor);
		} else if (screenLocation == 2) {
			topImg.setImageResource(R.drawable.pic_setting_screen_90_nor);
			bottomImg.setImageResource(R.drawable.pic_setting_screen_270_nor);
		} else if (screenLocation == 3) {
			topImg.setImageResource(R.drawable.pic_setting_screen_90_nor);
			bottomImg.setImageResource(R.drawable.pic_setting_screen_270_nor);
		} else if (screenLocation == 4) {
			topImg.setImageResource(R.drawable.pic_setting_screen_90_nor);
			bottomImg.setImageResource(R.drawable.pic_setting_screen_270_down);
		} else {

			topImg.setImageResource(R.drawable.pic_setting_screen_90_nor);
			bottomImg.setImageResource(R.drawable.pic_setting_screen_270_nor);
		}
	}

	private String getStringResouce(int id) {
		return getResources().getString(id);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		System.out.println("~~onRestart~");
		// The null check comes before the Boolean cast, because unboxing an absent value would
		// throw. This method reads the flag but does not reset it.
		if(HfApplication.getInstance().getBusinessDate("refresh") != null){
			if((Boolean) (HfApplication.getInstance().getBusinessDate("refresh"))){
				selectDevice = (DeviceInfo) HfApplication.getInstance().getBusinessDate("select");
				nameText.setText(selectDevice.getDeviceName());
			}
		}
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		// Only logs; the volume is sent once, when the finger lifts.
		System.out.println("~~~~~~~~~~~onProgressChanged");
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		System.out.println("~~~~~~~~~~~~~~onStartTrackingTouch");
	}

	@Override
	public void onStopTrackingTouch(final SeekBar seekBar) {
		System.out.println("~~~~~~~~~~~~~~~~~~onStopTrackingTouch"
				+ seekBar.getProgress());
		if (devForJni != null) {
			// Sends only when the released position differs from the last accepted volume and the
			// parameters have loaded.
			if (!(currentVoiceSelect == seekBar.getProgress())) {
				showProDialog();
				new Thread(new Runnable() {

					@Override
					public void run() {
						String result = PlatFormMediaPlayer
								.JniSetDevParamSetting(devForJni.getDeviceId(),
										channelId, HfApplication.getInstance()
												.buildJson("devVolume",
														seekBar.getProgress()),
										userName);
						System.out.println("333:" + result);
						if (result != null) {
							// Only a non-null reply moves currentVoiceSelect; CAHNGEVOICE then
							// resets the bar to it either way.
							currentVoiceSelect = seekBar.getProgress();
						}
						Message m = new Message();
						m.what = CAHNGEVOICE;
						m.obj = result;
						handler.sendMessage(m);
					}
				}).start();
			}
		}
	}
}

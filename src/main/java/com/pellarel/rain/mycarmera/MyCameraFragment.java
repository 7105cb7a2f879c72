/*
 * Shows the signed-in user's cameras in a pull-to-refresh list, five devices per page, and lets
 * the user open, share, configure or unbind them. Every server call goes through
 * HttpInterfaceFactory.getPost with the session id and login password kept in HfApplication. Each
 * callback only parses JSON, updates the devices list or userInfo, and posts a message to
 * MyHandler, which dismisses the progress dialog, ends the list indicators, shows toasts and
 * rebuilds or refreshes the adapter. Setup runs in a fixed order: onAttach sets context,
 * onCreateView calls initWedget to create devices, handler and pdialog before the first page and
 * the user are requested, and onViewCreated wires the listeners. Other screens exchange data with
 * it through HfApplication keys such as refresh, refreshIcon, select, selectDevice and
 * aliveDevice.
 */
package com.pellarel.rain.mycarmera;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pellarel.rain.config.Consts;
import com.pellarel.rain.base.HfApplication;
import com.pellarel.rain.bean.AliveDeviceInfo;
import com.pellarel.rain.bean.DeviceInfo;
import com.pellarel.rain.bean.UserInfo;
import com.pellarel.rain.factory.HttpInterfaceFactory;
import com.pellarel.rain.local.IBinterface;
import com.pellarel.rain.shuidi.AliveVideoPlayerActivity;
import com.pellarel.rain.ui.AddDeviceActivity;
import com.pellarel.rain.ui.BrowserActivity;
import com.pellarel.rain.ui.DeviceSettingActivity;
import com.pellarel.rain.ui.ShareToOtherActivity;
import com.pellarel.rain.ui.UserCenterActivity;
import com.pellarel.rain.ui.VideoPlayerActivity;
import com.pellarel.rain.util.DialogUtil;
import com.pellarel.rain.util.ImageLoaderUtil;
import com.pellarel.rain.util.ShowDialog;
import com.pellarel.rain.util.ToastUtils;
import com.pellarel.rain.view.DynamicListView;
import com.pellarel.rain.view.RoundImageView;
import com.pellarel.smallraindrops.again.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import roboguice.fragment.RoboFragment;
import roboguice.inject.InjectView;

public class MyCameraFragment extends RoboFragment implements
		View.OnClickListener, AdapterView.OnItemClickListener,
		DynamicListView.DynamicListViewListener, IBinterface {
	@InjectView(R.id.addImage)
	private ImageView addImage;
	@InjectView(R.id.listviewext)
	private DynamicListView deviceList;
	@InjectView(R.id.myIcon)
	private RoundImageView myIcon;
	@InjectView(R.id.defaultView)
	private LinearLayout defaultView;
	@InjectView(R.id.noToAdd)
	private Button noToAdd;
	@InjectView(R.id.noToBuy)
	private Button noToBuy;
	/**
	 * Created in initWedget on the looper of the thread running onCreateView, so messages from the
	 * network callbacks are handled there whatever thread they are sent from.
	 */
	private MyHandler handler;
	/**
	 * Page size for every device request: the first page and each load-more both ask for five
	 * rows.
	 */
	private static final int COUNT = 5;
	/**
	 * Index of the first page; a load-more uses the current list size as its index instead.
	 */
	private static final int STARTINDEX = 0;
	/**
	 * Set in onAttach and used as the Context for intents, dialogs, toasts and string lookups, so
	 * all of these need the fragment to be attached.
	 */
	private FragmentActivity context;
	/**
	 * Message ids private to this fragment; MyHandler also switches on ids from Consts, and a
	 * clash with one of these would be a duplicate case label.
	 */
	private static final int REFRESH = 2317;
	private static final int GETALIVEINFOSUCC = 0x400;
	private static final int GETALIVEINFOFAILURE = 0x3ff;
	private static final int UNBINDSUBFAILU = 10838;
	private static final int UNBINDTIMEOUT = 10839;
	private static final int UNBINFSUCCESS = 10840;
	private static final int NOTEXIST = 10841;
	private static final int GETUSERINFOFAILURE = 0x932;
	/**
	 * Fragment-side list of loaded devices, created in initWedget; network callbacks clear it and
	 * append to it, and the adapter receives either this same list (initData) or a clone of it
	 * (setDeviceList).
	 */
	private ArrayList<DeviceInfo> devices = null;
	private DeviceAdapter adapter;
	private UserInfo userInfo;
	/**
	 * Progress dialog built once in initWedget; it is shown before the first load, an unbind or a
	 * live-info request, and MyHandler dismisses it.
	 */
	private Dialog pdialog;
	/**
	 * Kept across view recreation so the layout is inflated and the first load is started only
	 * once per fragment instance.
	 */
	private View rootView;

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// super.onViewCreated lets RoboFragment fill the @InjectView fields, so initToListener has
		// to run after it or those fields would still be null.
		super.onViewCreated(view, savedInstanceState);
		initToListener();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The cast requires the host to be a FragmentActivity; any other Activity throws
		// ClassCastException here.
		context = (FragmentActivity) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// First creation only: initWedget must come before initDevice and loadUserInfo because
		// their callbacks use devices and handler.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.mycarmera_layout, null);
			initWedget(rootView);
			System.out.println("~~~~~~~crerateView~~~~~");
			// pdialog was just created by initWedget and is not yet showing, so it is shown and
			// stays up until MyHandler gets the first-page result or an error.
			if (pdialog != null && !pdialog.isShowing())
				pdialog.show();
			initDevice(STARTINDEX, COUNT, false);
			loadUserInfo();
		}
		// A reused view may still be attached to its previous container, and a view can have only
		// one parent, so it is detached before being returned.
		ViewGroup parent = (ViewGroup) rootView.getParent();
		if (parent != null) {
			parent.removeView(rootView);
		}
		return rootView;
	}

	/**
	 * On success the user is stored both in this field and in the application under "userInfo",
	 * then LOADUSERSUCC shows the icon. A non-zero code, a parse error or a transport error all end in
	 * GETUSERINFOFAILURE.
	 */
	private void loadUserInfo() {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("session_id",
				(String) HfApplication.getInstance().getBusinessDate(
						"sessionId"));
		HttpInterfaceFactory.getPost("service/service/getuserinfo?", params,
				(String) HfApplication.getInstance().getBusinessDate(
						"loginPwd"), new HttpInterfaceFactory.postCallBack() {

					@Override
					public void responseSuccess(String response) {
						System.out.println("loadUser::" + response);
						try {
							JSONObject object = new JSONObject(response);
							int code = object.getInt("code");
							// getString throws for any missing field, which lands in the catch as
							// GETUSERINFOFAILURE, so a partly filled user is never stored.
							if (code == 0) {
								JSONObject jo = object.getJSONObject("data");
								UserInfo user = new UserInfo();
								user.setNickName(jo.getString("nickname"));
								user.setUserName(jo.getString("user_name"));
								user.setUserIcon(jo.getString("user_img"));
								user.setRegisterDay(jo
										.getString("register_long"));
								HfApplication.getInstance().saveBusinessDate(
										"userInfo", user);
								// The field is set before the message is sent because LOADUSERSUCC
								// reads userInfo.getUserIcon().
								userInfo = user;
								System.out.println("load userInfo success");
								Message m = new Message();
								m.what = Consts.LOADUSERSUCC;
								handler.sendMessage(m);
							} else {
								Message m = new Message();
								m.what = GETUSERINFOFAILURE;
								handler.sendMessage(m);
							}
						} catch (Exception e) {
							e.printStackTrace();
							Message m = new Message();
							m.what = GETUSERINFOFAILURE;
							handler.sendMessage(m);
						}
					}

					@Override
					public void responseError(int errorCode) {
						Message m = new Message();
						m.what = GETUSERINFOFAILURE;
						handler.sendMessage(m);
					}
				});
	}

	/**
	 * Fetches count devices starting at index. With loadmore false the list is replaced and RESPONSESUCC
	 * rebuilds the adapter; with loadmore true the rows are appended and REFRESH pushes a copy to
	 * the adapter.
	 */
	private void initDevice(int index, int count, final boolean loadmore) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("session_id",
				(String) HfApplication.getInstance().getBusinessDate(
						"sessionId"));
		// index and count are sent as decimal strings; for example, a load-more after 7 rows sends
		// index "7" and count "5".
		params.put("index", String.valueOf(index));
		params.put("count", String.valueOf(count));
		HttpInterfaceFactory.getPost("service/service/getdeviceinfo?", params,
				(String) HfApplication.getInstance().getBusinessDate(
						"loginPwd"), new HttpInterfaceFactory.postCallBack() {

					@Override
					public void responseSuccess(String response) {
						System.out.println("get device response::::::::"
								+ response);
						try {
							JSONObject object = new JSONObject(response);
							int code = object.getInt("code");
							if (code == 0) {
								// This runs before the rows are parsed, so a first-page reload
								// replaces the list rather than adding to it; an error code
								// leaves the list as it was.
								if (!loadmore) {
									devices.clear();
								}
								// Each row must carry every key read below; one missing key throws
								// JSONException and the whole response becomes SYSTEMERROR, while
								// rows added before it remain in devices.
								JSONArray array = object.getJSONArray("data");
								for (int i = 0; i < array.length(); i++) {
									JSONObject jo = array.getJSONObject(i);
									DeviceInfo info = new DeviceInfo();
									info.setDeviceId(jo.getString("device_id"));
									info.setDeviceIp(jo.getString("device_ip"));
									info.setDeviceMAC(jo
											.getString("device_mac"));
									info.setDeviceModle(jo
											.getString("device_modle"));
									info.setDeviceName(jo
											.getString("device_name"));
									info.setDeviceNumber(jo
											.getString("device_number"));
									info.setDeviceSSID(jo.getString("device_ssid"));
									info.setDeviceVersion(jo
											.getString("device_firmware_ver"));
									info.setIfOnline(jo
											.getString("device_status"));
									// A share_num that is not an integer throws here, and the
									// catch below reports it as SYSTEMERROR.
									info.setSharedNum(Integer.parseInt(jo
											.getString("share_num")));
									info.setIsLive(jo.getString("islive"));
									info.setDeviceOrder(jo
											.getString("user_device_ref"));
									info.setDeviceImg(jo
											.getString("device_img"));
									info.setUrl(jo.getString("device_url"));
									info.setUser_id(jo.getString("user_id"));
									System.out.println("id:::"
											+ jo.getString("device_id"));
									info.setShare_device_ip(jo
											.getString("share_device_ip"));
									info.setDeviceOwner(jo
											.getString("user_name"));
									info.setLatestVersion(jo
											.getString("hard_version"));
									devices.add(info);
								}

								if (loadmore) {
									Message m = new Message();
									m.what = REFRESH;
									handler.sendMessage(m);
								} else {
									Message m = new Message();
									m.what = Consts.RESPONSESUCC;
									handler.sendMessage(m);
								}
							} else {
								// Any other code (1006 among them) is reported as SYSTEMERROR, the same
								// message used for a parse failure.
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
						// A transport failure sends CONNECT_TIME_OUT, which also ends the refresh and
						// load-more indicators.
						m.what = Consts.CONNECT_TIME_OUT;
						handler.sendMessage(m);
					}
				});
	}

	/**
	 * Sends the app language to startinfo, cn when HfApplication reports Chinese and en otherwise;
	 * the reply and any error are only logged. MyHandler calls it after each successful first-page
	 * or load-more result.
	 */
	public void setLangToServer() {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("session_id",
				(String) HfApplication.getInstance().getBusinessDate(
						"sessionId"));
		if (HfApplication.getInstance().isZh()) {
			params.put("lan", "cn");
		} else {
			params.put("lan", "en");
		}
		HttpInterfaceFactory.getPost("service/service/startinfo?", params,
				(String) HfApplication.getInstance().getBusinessDate(
						"loginPwd"), new HttpInterfaceFactory.postCallBack() {

					@Override
					public void responseSuccess(String response) {
						System.out.println("set language result::" + response);
					}

					@Override
					public void responseError(int errorCode) {
						System.out.println("set language error::" + errorCode);
					}
				});
	}

	@Override
	public void onResume() {
		super.onResume();
		System.out.println("onResume~~~~~~11111111111111~~~");
		// refresh is a Boolean flag kept in HfApplication; when it is true the first page is
		// reloaded and the flag is cleared so the next resume does not reload again.
		if (HfApplication.getInstance().getBusinessDate("refresh") != null
				&& (Boolean) HfApplication.getInstance().getBusinessDate(
						"refresh")) {
			initDevice(STARTINDEX, COUNT, false);
			HfApplication.getInstance().saveBusinessDate("refresh",
					false);
		} else {
			// Otherwise the adapter gets a fresh clone of devices, which picks up rows appended
			// since its last copy.
			if (adapter != null)
				adapter.setDeviceList(devices);
			// The key is checked for presence only, not its value; storing false below keeps it
			// present.
			if (HfApplication.getInstance().getBusinessDate(
					"refreshIcon") != null) {
				userInfo = (UserInfo) HfApplication.getInstance()
						.getBusinessDate("userInfo");
				System.out.println("onResume~~~~~~refreshIcon~~~");
				ImageLoaderUtil.getImageLoader().displayImage(
						userInfo.getUserIcon(), myIcon, getDefDsiImgOpt());
				HfApplication.getInstance().saveBusinessDate(
						"refreshIcon", false);
			}
		}
	}

	/**
	 * Decides whether an online device needs an update before preview. One exact device version
	 * string always needs one. Otherwise the device version must have exactly four dot-separated
	 * parts, and its second part is compared numerically with the second part of the app version.
	 * Any other part count gives false, and a second part that is not numeric throws
	 * NumberFormatException.
	 */
	public boolean adjustVersion(String currentAppVersion,
			String currentDevVersion, String lastDevVersion) {
		System.out.println("APPVERSION::::" + currentAppVersion);
		System.out.println("DevVersion::::" + currentDevVersion);
		boolean needUpdate = true;
		if (currentDevVersion.equals("3518E_5.1.46.3")) {
			needUpdate = true;
		} else {
			if (currentDevVersion.split("\\.").length == 4) {
				// For device "a.3.0.7" and app "2.5.1", 3 < 5 keeps true; a device part of 5 or
				// more, for example "a.6.0.1", gives false.
				if (Integer.parseInt(currentDevVersion.split("\\.")[1]) < Integer
						.parseInt(currentAppVersion.split("\\.")[1])) {
					// A device behind the app is still treated as current if it already reports
					// lastDevVersion, for example when both are "a.3.0.7".
					if (lastDevVersion.equals(currentDevVersion)) {
						needUpdate = false;
					}
				} else {
					needUpdate = false;
				}
			} else {
				needUpdate = false;
			}
		}
		return needUpdate;
	}

	/**
	 * Avatar options: the default head drawable shows while loading, for an empty URI and on
	 * failure; the image is decoded as RGB_565 and cached in memory and on disk.
	 */
	public DisplayImageOptions getDefDsiImgOpt() {
		return new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.ico_mysetting_head_nor)
				.showImageForEmptyUri(R.drawable.ico_mysetting_head_nor)
				.showImageOnFail(R.drawable.ico_mysetting_head_nor)
				.cacheInMemory(true).bitmapConfig(Bitmap.Config.RGB_565)
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT).cacheOnDisc(true)
				.build();
	}

	/**
	 * Device background options: white while loading or when the URI is empty, and R.drawable.pic
	 * if the file cannot be loaded. With both caches off, the file is decoded again on each bind.
	 */
	public DisplayImageOptions getDefDsiBgOpt() {
		return new DisplayImageOptions.Builder()
				.showStubImage(R.color.clolor_white)
				.showImageForEmptyUri(R.color.clolor_white)
				.showImageOnFail(R.drawable.pic).cacheInMemory(false)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT).cacheOnDisc(false)
				.build();
	}

	/**
	 * Creates the state that everything else relies on; it is called only from onCreateView on
	 * first inflation.
	 */
	private void initWedget(View view) {
		devices = new ArrayList<DeviceInfo>();
		// Looper.myLooper() returns the looper of the calling thread, here the thread running
		// onCreateView, so MyHandler handles its messages on that thread.
		handler = new MyHandler(Looper.myLooper());
		pdialog = ShowDialog.getDialog(context, R.style.dialog,
				R.layout.dialog_layout);
		// Touching outside the progress dialog does not close it; MyHandler dismisses it once a
		// request ends.
		pdialog.setCanceledOnTouchOutside(false);
	}

	/**
	 * Called on each RESPONSESUCC. It builds a new adapter around the fragment's own devices list,
	 * not a copy, and shows defaultView with its add and buy buttons when no device came back.
	 */
	private void initData() {
		adapter = new DeviceAdapter(devices);
		deviceList.setAdapter(adapter);
		if (devices.size() < 1) {
			deviceList.setVisibility(View.GONE);
			defaultView.setVisibility(View.VISIBLE);
		} else {
			deviceList.setVisibility(View.VISIBLE);
			defaultView.setVisibility(View.GONE);
		}
	}

	/**
	 * Adapter over a device list; it starts out sharing the fragment's list and switches to its
	 * own clone after setDeviceList.
	 */
	class DeviceAdapter extends BaseAdapter {
		private ArrayList<DeviceInfo> devices;

		private DeviceAdapter(ArrayList<DeviceInfo> devices) {
			this.devices = devices;
		}

		@Override
		public int getCount() {
			return devices.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		/**
		 * A null list is ignored. Otherwise a shallow clone replaces the current list, so later
		 * changes to the fragment's list appear only after the next call.
		 */
		public void setDeviceList(ArrayList<DeviceInfo> list) {
			if (list != null) {
				devices = (ArrayList<DeviceInfo>) list.clone();
				notifyDataSetChanged();
			}
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Holds the row's child views in the row's tag so a recycled row skips the findViewById
		 * calls.
		 */
		class ViewHolder {
			ImageView imageBg;
			TextView deviceName;
			ImageView ifOnLine;
			LinearLayout deviceSet;
			LinearLayout shareLin;
			ImageView shareIcon;
			TextView shareMess;
			LinearLayout addLive;
			TextView fromShare;
			TextView shareRight;
			ImageView aliveIcon;
			ImageView settingIcon;
			View midleLine;
			LinearLayout subDevice;
			LinearLayout subDeviceClose;
			LinearLayout devicePlayBack;
		}

		@Override
		public View getView(final int position, View convertView,	ViewGroup parent) {
			ViewHolder holder;
			// convertView is null for a new row; a recycled row already carries its ViewHolder in
			// its tag.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(getActivity()).inflate(
						R.layout.carmera_adapter, null);
				holder.imageBg = (ImageView) convertView
						.findViewById(R.id.imageBg);
				holder.deviceName = (TextView) convertView
						.findViewById(R.id.dName);
				holder.ifOnLine = (ImageView) convertView
						.findViewById(R.id.onOroff);
				holder.deviceSet = (LinearLayout) convertView
						.findViewById(R.id.deviceSet);
				holder.shareLin = (LinearLayout) convertView
						.findViewById(R.id.shareLinFir);
				holder.shareIcon = (ImageView) convertView
						.findViewById(R.id.shareIcon);
				holder.shareMess = (TextView) convertView
						.findViewById(R.id.shareNum);
				holder.addLive = (LinearLayout) convertView
						.findViewById(R.id.addLive);
				holder.fromShare = (TextView) convertView
						.findViewById(R.id.shareText);
				holder.shareRight = (TextView) convertView
						.findViewById(R.id.shareRight);
				holder.aliveIcon = (ImageView) convertView
						.findViewById(R.id.aliveIcon);
				holder.settingIcon = (ImageView) convertView
						.findViewById(R.id.settingIcon);
				holder.midleLine = convertView.findViewById(R.id.middleLine);
				holder.subDevice = (LinearLayout) convertView
						.findViewById(R.id.subDeviceLin);
				holder.subDeviceClose = (LinearLayout) convertView
						.findViewById(R.id.closeSubDevice);
				holder.devicePlayBack = (LinearLayout) convertView
						.findViewById(R.id.devicePlayBack);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// The background comes from the local file named by getBgPath; a missing file shows
			// the failure image from getDefDsiBgOpt.
			ImageLoaderUtil.getImageLoader().displayImage(
					"file://" + getBgPath(devices.get(position).getDeviceId()),
					holder.imageBg, getDefDsiBgOpt());
			holder.deviceName.setText(devices.get(position).getDeviceName());
			// Both branches set every visibility because a recycled row may last have been bound
			// to the other kind of device.
			if (devices.get(position).getDeviceOrder().equals("1")) {
				// 表示是子设备
				holder.fromShare.setVisibility(View.VISIBLE);
				holder.addLive.setVisibility(View.GONE);
				holder.shareLin.setVisibility(View.GONE);
				holder.midleLine.setVisibility(View.GONE);
				holder.subDevice.setVisibility(View.VISIBLE);
			} else {
				holder.fromShare.setVisibility(View.GONE);
				holder.addLive.setVisibility(View.VISIBLE);
				holder.shareLin.setVisibility(View.VISIBLE);
				holder.midleLine.setVisibility(View.VISIBLE);
				holder.subDevice.setVisibility(View.GONE);
				// isLive counts as off when it is null, "0" or the literal text "null"; any other
				// value gets the orange live styling.
				if (devices.get(position).getIsLive() == null
						|| devices.get(position).getIsLive().equals("0")
						|| devices.get(position).getIsLive().equals("null")) {
					holder.addLive
							.setBackgroundResource(R.drawable.setting_bg_selector);
					holder.shareRight.setTextColor(Color
							.parseColor("#8799a8"));
					holder.shareRight.setText(R.string.home_playback);
					holder.aliveIcon
							.setImageResource(R.drawable.icon_zhibo_nor);
				} else {
					holder.addLive.setBackgroundColor(Color
							.parseColor("#eb752c"));
					holder.shareRight.setTextColor(Color.parseColor("#FFFFFF"));
					holder.shareRight.setText(R.string.mycamer_alive);
					holder.aliveIcon
							.setImageResource(R.drawable.icon_zhibo_on_1);
				}
				// Shared and unshared devices differ only in the icon; the text is the same.
				if (devices.get(position).getSharedNum() == 0) {
					holder.shareIcon
							.setImageResource(R.drawable.ico_mine_share);
					holder.shareMess.setText(R.string.home_share);
				} else {
					holder.shareIcon
							.setImageResource(R.drawable.ico_mine_share_show);
					holder.shareMess.setText(R.string.home_share);
				}
			}
			// Listeners are replaced on every bind because rows are recycled. Each one captures
			// the final position and looks up the device in this adapter's list when clicked.
			holder.devicePlayBack.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Opens the playback screen with channel 0 and the device's id, name, IP and
					// owner as extras.
					Intent i = new Intent(context,
							RecodVideoPlayerActivity.class);
					i.putExtra("deviceId", devices.get(position).getDeviceId());
					i.putExtra("deviceName", devices.get(position)
							.getDeviceName());
					i.putExtra("channels", 0);
					i.putExtra("deviceIp", devices.get(position).getDeviceIp());
					i.putExtra("deviceOwner", devices.get(position)
							.getDeviceOwner());
					startActivity(i);
				}
			});
			holder.subDeviceClose.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					showDeleteDialog(devices.get(position).getDeviceName(),
							devices.get(position).getDeviceId());
				}
			});
			holder.addLive.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					ToastUtils.showToast(context, getStringResouce(R.string.developing), Toast.LENGTH_SHORT);
				}

			});
			holder.shareLin.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// A user_id of "-1" gets a toast instead of the share screen; otherwise the
					// device is handed over through HfApplication under select, not as an intent
					// extra.
					if(devices.get(position).getUser_id().equals("-1")){
						ToastUtils.showToast(context, getStringResouce(R.string.alive_mydevice_yanshi), Toast.LENGTH_SHORT);
					}else{
						Intent i = new Intent(context,ShareToOtherActivity.class);
						HfApplication
								.getInstance()
								.saveBusinessDate("select", devices.get(position));
						startActivity(i);
					}
				}
			});

			holder.deviceSet.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Uses the same user_id check as sharing; the settings screen also receives
					// the device through the select key.
					if(devices.get(position).getUser_id().equals("-1")){
						ToastUtils.showToast(context, getStringResouce(R.string.alive_mydevice_yanshi), Toast.LENGTH_SHORT);
					}else{
						Intent i = new Intent(context,DeviceSettingActivity.class);
						HfApplication
								.getInstance()
								.saveBusinessDate("select", devices.get(position));
						startActivity(i);
					}
				}
			});
			// Only a device_status of "1" counts as online, here and in onItemClick.
			if (devices.get(position).getIfOnline().equals("1")) {
				holder.ifOnLine.setImageResource(R.drawable.tag_mine_on);
			} else {
				holder.ifOnLine.setImageResource(R.drawable.tag_mine_off);
			}
			return convertView;
		}

		/**
		 * Requests live details for one device. On code 0 every field is parsed into an
		 * AliveDeviceInfo, which is saved under aliveDevice, and GETALIVEINFOSUCC opens the live
		 * player. Any other code, a parse error or a transport error gives GETALIVEINFOFAILURE.
		 */
		protected void TurnToAlivePlayer(String deviceId) {
			if (pdialog != null && !pdialog.isShowing())
				pdialog.show();
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("session_id",
					(String) HfApplication.getInstance().getBusinessDate(
							"sessionId"));
			params.put("device_id", deviceId);
			HttpInterfaceFactory.getPost("service/service/getdevicelive?",
					params, (String) HfApplication.getInstance()
							.getBusinessDate("loginPwd"), new HttpInterfaceFactory.postCallBack() {

						@Override
						public void responseSuccess(String response) {
							try {
								JSONObject jobject = new JSONObject(response);
								int code = jobject.getInt("code");
								if (code == 0) {
									JSONObject jo = jobject.getJSONObject("data");
									AliveDeviceInfo aInfo = new AliveDeviceInfo();
									// alive_num and attention_num arrive as strings and must parse
									// as integers; otherwise the catch reports failure.
									aInfo.setAlive_num(Integer.parseInt(jo
											.getString("alive_num")));
									aInfo.setAliveStatus(jo
											.getString("device_status"));
									aInfo.setAttentionNum(Integer.parseInt(jo
											.getString("attention_num")));
									aInfo.setDevice_alive_intro(jo
											.getString("device_alive_intro"));
									aInfo.setDevice_alive_title(jo
											.getString("device_alive_title"));
									aInfo.setDeviceId(jo.getString("device_id"));
									aInfo.setDeviceImg(jo
											.getString("device_img"));
									aInfo.setUserName(jo.getString("user_name"));
									aInfo.setDeviceUrl(jo
											.getString("device_url"));
									aInfo.setIsUserAttention(jo
											.getString("is_user_attention"));
									HfApplication
											.getInstance()
											.saveBusinessDate("aliveDevice", aInfo);
									Message m = new Message();
									m.what = GETALIVEINFOSUCC;
									handler.sendMessage(m);
								} else {
									Message m = new Message();
									m.what = GETALIVEINFOFAILURE;
									handler.sendMessage(m);
								}
							} catch (Exception e) {
								e.printStackTrace();
								Message m = new Message();
								m.what = GETALIVEINFOFAILURE;
								handler.sendMessage(m);
							}
						}

						@Override
						public void responseError(int errorCode) {
							Message m = new Message();
							m.what = GETALIVEINFOFAILURE;
							handler.sendMessage(m);
						}
					});
		}
	}

	private String getBgPath(String dId) {
		return Environment.getExternalStorageDirectory()
				+ "/raindrops/devicebg/" + dId + ".jpeg";
	}

	/**
	 * Called from onViewCreated after injection; the fragment itself handles clicks, item clicks,
	 * pull-to-refresh and load-more.
	 */
	private void initToListener() {
		addImage.setOnClickListener(this);
		deviceList.setOnItemClickListener(this);
		myIcon.setOnClickListener(this);
		deviceList.setDoMoreWhenBottom(false);
		deviceList.setOnMoreListener(this);
		deviceList.setOnRefreshListener(this);
		noToAdd.setOnClickListener(this);
		noToBuy.setOnClickListener(this);
	}

	/**
	 * Asks for confirmation with the device name in curly quotes; only the positive button goes on
	 * to unBindSubDevice.
	 */
	private void showDeleteDialog(String dName, final String devId) {
		AlertDialog.Builder build = new AlertDialog.Builder(context);
		build.setTitle(getStringResouce(R.string.mycamer_delete));
		build.setMessage(getStringResouce(R.string.mycamer_message) + "“" + dName
				+ "”？");
		build.setPositiveButton(getStringResouce(R.string.positive), new DialogInterface.OnClickListener(){

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        unBindSubDevice(devId);
                    }
                });
		build.setNegativeButton(getStringResouce(R.string.cancle), new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
		build.show();
	}

	/**
	 * Unbinds one device. Code 0 gives UNBINFSUCCESS, which reloads the first page; code 1018
	 * gives NOTEXIST; other codes and parse errors give UNBINDSUBFAILU; a transport error gives
	 * UNBINDTIMEOUT. Each of these dismisses the progress dialog shown here.
	 */
	protected void unBindSubDevice(String devId) {
		if (pdialog != null && !pdialog.isShowing())
			pdialog.show();
		HashMap<String, String> param = new HashMap<String, String>();
		param.put("session_id",
				(String) HfApplication.getInstance().getBusinessDate(
						"sessionId"));
		param.put("device_id", devId);
		HttpInterfaceFactory.getPost("service/service/unbinddevice?", param,
				(String) HfApplication.getInstance().getBusinessDate(
						"loginPwd"), new HttpInterfaceFactory.postCallBack() {

					@Override
					public void responseSuccess(String response) {
						try {
							JSONObject object = new JSONObject(response);
							int code = object.getInt("code");
							if (code == 0) {
								Message m = new Message();
								m.what = UNBINFSUCCESS;
								handler.sendMessage(m);
							} else if (code == 1018) {
								Message m = new Message();
								m.what = NOTEXIST;
								handler.sendMessage(m);
							} else {
								Message m = new Message();
								m.what = UNBINDSUBFAILU;
								handler.sendMessage(m);
							}
						} catch (Exception e) {
							e.printStackTrace();
							Message m = new Message();
							m.what = UNBINDSUBFAILU;
							handler.sendMessage(m);
						}
					}

					@Override
					public void responseError(int errorCode) {
						Message m = new Message();
						m.what = UNBINDTIMEOUT;
						handler.sendMessage(m);
					}
				});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.myIcon:
			Intent intent = new Intent(context, UserCenterActivity.class);
			// cameraNum is the size of the loaded list, so it counts only the pages fetched so
			// far.
			if (devices != null) {
				intent.putExtra("cameraNum", devices.size());
			}
			startActivity(intent);
			break;
		case R.id.addImage:
			Intent i = new Intent(context, AddDeviceActivity.class);
			startActivity(i);
			break;
		// The empty-state add button opens the same screen as addImage.
		case R.id.noToAdd:
			Intent inte = new Intent(context, AddDeviceActivity.class);
			startActivity(inte);
			break;
		case R.id.noToBuy:
			// The empty-state buy button opens the in-app browser at a fixed store address, with
			// urlNum 5.
			Intent in = new Intent(context, BrowserActivity.class);
			in.putExtra("loadUrl", "https://store.example/");
			in.putExtra("urlNum", 5);
			startActivity(in);
			break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * List positions are one ahead of devices: position 1 maps to devices.get(0).
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Offline devices only get a toast. Online ones are checked with adjustVersion against the
		// app version and the row's hard_version before the player opens.
		if(devices.get(position - 1).getIfOnline().equals("1")){
			if(adjustVersion(HfApplication.getInstance().getAPPVersion(), devices.get(position -
					1).getDeviceVersion(), devices.get(position -1).getLatestVersion())){
				DialogUtil.showDialogWithPositivAndNavgBnt(getStringResouce(R.string.tip),

						getStringResouce(R.string.deviceneedupdate),
						getStringResouce(R.string.positive), context);
			}else{
				// The player receives the device through the selectDevice key rather than as an
				// intent extra.
				Intent i = new Intent(context, VideoPlayerActivity.class);
				HfApplication
						.getInstance()
						.saveBusinessDate("selectDevice",
								devices.get(position - 1));
				System.out.println("select:::"
						+ devices.get(position - 1).getDeviceOwner());
				startActivity(i);
			}
		}else{
			ToastUtils.showToast(context, getStringResouce(R.string.preview_offline), Toast.LENGTH_SHORT);
		}
	}

	/**
	 * Resolves through context, so it works only while the fragment is attached.
	 */
	private String getStringResouce(int id) {
		return context.getResources().getString(id);
	}

	/**
	 * Runs on the looper passed in initWedget. CONNECT_TIME_OUT is a network error, RESPONSESUCC a loaded first
	 * page, SYSTEMERROR a server or parse error and LOADUSERSUCC a loaded user.
	 */
	class MyHandler extends Handler {

		private MyHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Every case dismisses pdialog except REFRESH, LOADUSERSUCC and GETUSERINFOFAILURE.
			switch (msg.what) {
			case Consts.CONNECT_TIME_OUT:
				if (pdialog != null && pdialog.isShowing()) {
					pdialog.dismiss();
				}
				// Both indicators are ended whichever one started the request, because the message
				// does not say which.
				deviceList.doneMore();
				deviceList.doneRefresh();
				ToastUtils.showToast(context,
						getStringResouce(R.string.step_set_bind_timeout), Toast.LENGTH_SHORT);
				break;
			case Consts.RESPONSESUCC:
				if (pdialog != null && pdialog.isShowing()) {
					pdialog.dismiss();
				}
				deviceList.doneMore();
				deviceList.doneRefresh();
				// initData builds a new adapter over the refilled list and toggles the empty view;
				// the language is then sent again after every successful load.
				initData();
				setLangToServer();
				break;
			case REFRESH:
				deviceList.doneMore();
				deviceList.doneRefresh();
				// Load-more keeps the existing adapter and gives it a fresh clone that includes
				// the appended rows.
				if (adapter != null)
					adapter.setDeviceList(devices);
				setLangToServer();
				break;
			case Consts.SYSTEMERROR:
				if (pdialog != null && pdialog.isShowing()) {
					pdialog.dismiss();
				}
				deviceList.doneMore();
				deviceList.doneRefresh();
				ToastUtils.showToast(context,
						getStringResouce(R.string.loading_system_error), Toast.LENGTH_SHORT);
				break;
			case Consts.LOADUSERSUCC:
				System.out.println("aaaaaaaaaaaaaaaaaaa");
				ImageLoaderUtil.getImageLoader().displayImage(
						userInfo.getUserIcon(), myIcon, getDefDsiImgOpt());
				break;
			case GETUSERINFOFAILURE:
				ToastUtils.showToast(context,
						getStringResouce(R.string.load_userinfo_error), Toast.LENGTH_SHORT);
				break;
			// The live details were stored under aliveDevice before this message was sent, so the
			// player is started without extras.
			case GETALIVEINFOSUCC:
				if (pdialog != null)
					pdialog.dismiss();
				Intent i = new Intent(context,
						AliveVideoPlayerActivity.class);
				startActivity(i);
				break;
			case GETALIVEINFOFAILURE:
				if (pdialog != null)
					pdialog.dismiss();
				ToastUtils.showToast(context,
						getStringResouce(R.string.alive_getinfo_failure), Toast.LENGTH_SHORT);
				break;
			case UNBINDTIMEOUT:
				if (pdialog != null) {
					pdialog.dismiss();
				}
				// A transport error while unbinding shows the same timeout text as a failed device
				// load.
				ToastUtils.showToast(context,
						getStringResouce(R.string.step_set_bind_timeout), Toast.LENGTH_SHORT);
				break;
			case UNBINDSUBFAILU:
				if (pdialog != null) {
					pdialog.dismiss();
				}
				ToastUtils.showToast(context,
						getStringResouce(R.string.loading_system_error), Toast.LENGTH_SHORT);
				break;
			case UNBINFSUCCESS:
				if (pdialog != null) {
					pdialog.dismiss();
				}
				ToastUtils.showToast(context,
						getStringResouce(R.string.mycamer_unbind_succ), Toast.LENGTH_SHORT);
				// After a successful unbind the first page is reloaded so the removed device drops
				// out; pdialog is already dismissed, so the reload runs without it.
				initDevice(STARTINDEX, COUNT, false);
				break;
			case NOTEXIST:
				if (pdialog != null) {
					pdialog.dismiss();
				}
				ToastUtils.showToast(context,
						getStringResouce(R.string.mycamer_notexist), Toast.LENGTH_SHORT);
				break;
			}
		}
	}

	/**
	 * Pull-to-refresh waits 800 ms on a new thread and then reloads the first page from that
	 * thread. Only the request starts there; results still come back through handler. Load-more
	 * asks for the next page.
	 */
	@Override
	public boolean onRefreshOrMore(DynamicListView dynamicListView,
			boolean isRefresh) {
		if (isRefresh) {
			new Thread(new Runnable() {

				@Override
				public void run() {
					try {
						Thread.sleep(800);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					initDevice(STARTINDEX, COUNT, false);
				}
			}).start();
		} else {
			loadMoreDevice();
		}
		return false;
	}

	private void loadMoreDevice() {
		// The next page starts at the number of rows already held: with 10 devices it requests
		// index 10, count 5.
		initDevice(devices.size(), COUNT, true);
	}

	@Override
	public void transfermsg() {
	}

	/**
	 * IBinterface callback: it reloads the user, which redisplays the avatar through LOADUSERSUCC.
	 */
	@Override
	public void refreshAlive() {
		loadUserInfo();
	}
}

/*
 * Shows a live-stream screen made of a web page, a horizontal strip of live categories and a paged
 * list of live devices, each fetched from the server. Each request goes through
 * HttpInterfaceFactory.getPost with a callback that parses the JSON reply. The callback does not
 * touch views; it posts a message code to MyHandler, which updates adapters, shows toasts, closes
 * the progress dialog or starts activities. aliveInfo is the shared device list: header refresh,
 * refreshAlive and a flagged onResume clear it and reload from index 0, while footer refresh
 * appends from the current size. The root view is inflated once and reused on every later
 * onCreateView.
 */
package com.pellarel.rain.shuidi;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.pellarel.rain.config.Consts;
import com.pellarel.rain.base.HfApplication;
import com.pellarel.rain.bean.AliveDeviceInfo;
import com.pellarel.rain.bean.AliveTypeBean;
import com.pellarel.rain.factory.HttpInterfaceFactory;
import com.pellarel.rain.local.IBinterface;
import com.pellarel.rain.ui.BrowserActivity;
import com.pellarel.rain.util.ImageLoaderUtil;
import com.pellarel.rain.util.ShowDialog;
import com.pellarel.rain.util.ToastUtils;
import com.pellarel.smallraindrops.again.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.xc.hdscreen.view.HorizontalListView;
import com.xc.hdscreen.view.PullToRefreshView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import roboguice.fragment.RoboFragment;
import roboguice.inject.InjectView;

public class ShuidiLiveFragment extends RoboFragment implements View.OnClickListener, IBinterface,
		PullToRefreshView.OnHeaderRefreshListener, PullToRefreshView.OnFooterRefreshListener {
	@InjectView(R.id.searchIco)
	private ImageView searchIco;
	@InjectView(R.id.inputAliveNum)
	private EditText aliveNum;
	@InjectView(R.id.webview)
	private WebView webView;
	@InjectView(R.id.horizon_listview)
	private HorizontalListView horListView;
	/**
	 * Created only when the category request succeeds (GETTYPESUCC), wrapping aliveTypes.
	 */
	private HorizontalListViewAdapter titleAdapter;
	/**
	 * Set in onAttach, which the fragment lifecycle runs before onCreateView, so it is available
	 * for the requests, toasts, intents and row inflation that follow.
	 */
	private FragmentActivity context;
	private View rootView;
	/**
	 * Created in initWedget on the first onCreateView; every request callback in this class posts
	 * its result code here, so it must exist before any request is sent.
	 */
	private MyHandler handler;
	/**
	 * Built on RESPONSESUCC over aliveInfo itself; NOTIFY only calls notifyDataSetChanged, so it
	 * expects a RESPONSESUCC to have built the adapter first.
	 */
	private AliveAdapter adapter;
	/**
	 * Shared list that AliveAdapter holds by reference, so appends from a page load show up once
	 * the adapter is notified.
	 */
	private List<AliveDeviceInfo> aliveInfo = new ArrayList<AliveDeviceInfo>();
	/**
	 * Message codes for the category request, handled in MyHandler.
	 */
	private static final int GETTYPESUCC = 0x0803;
	private static final int GETTYPEERROR = 0x0802;
	/**
	 * Paging: a fresh load starts at index 0 and every request asks for COUNT (5) devices.
	 */
	private static final int STARTINDEX = 0;
	private static final int COUNT = 5;
	private static final int NOTIFY = 0x2ab5;
	/**
	 * The "userName" preference, read once in onCreateView and compared with each device's user
	 * name to label the user's own devices.
	 */
	private String localUser = "";
	/**
	 * Progress dialog shown by searchSubmit and dismissed by whichever of the three search result
	 * messages arrives.
	 */
	private Dialog pdialog;
	/**
	 * Search result codes: success, generic failure, and server code 1044 (not found).
	 */
	private static final int SEARCHSUCC = 2625;
	private static final int SEARCHFAILURE = 2624;
	private static final int NOTFOUND = 2626;
	/**
	 * Filled by the category callback; entries are appended and never cleared here.
	 */
	private List<AliveTypeBean> aliveTypes = new ArrayList<AliveTypeBean>();
	/**
	 * Category id sent with every device request; it starts at 1 and nothing in this class changes
	 * it.
	 */
	private int selectTypeid = 1;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The cast requires the host to be a FragmentActivity; any other Activity throws
		// ClassCastException here.
		this.context = (FragmentActivity) activity;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		initToListener();
		// Settings are applied before loadUrl so the first load already uses them.
		settintWebView(webView);
		webView.requestFocusFromTouch();
		webView.loadUrl("http://live.example/public/zhibo/index.html");
		// Every navigation the page starts is handed to BrowserActivity with the URL and urlNum 9;
		// returning true keeps this WebView from loading it itself.
		webView.setWebViewClient(new WebViewClient() {
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					Intent intent=new Intent(context,BrowserActivity.class);
					intent.putExtra("loadUrl", url);
					intent.putExtra("urlNum", 9);
					startActivity(intent);
					return true;
				}
			});
		// Category taps only show the "developing" toast; the selection and selectTypeid stay as
		// they are.
		horListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View itemView,
					int position, long id) {
				ToastUtils.showToast(context, getStringResouce(R.string.developing), Toast.LENGTH_SHORT);
			}
		});
	}
	
	/**
	 * Wide viewport plus overview mode fits the page to the screen width. LOAD_CACHE_ELSE_NETWORK
	 * uses a cached copy even when stale and goes to the network only when nothing is cached.
	 * gb2312 is used only for pages that declare no encoding.
	 */
	private void settintWebView(WebView web){
		WebSettings webSet=web.getSettings();
		webSet.setUseWideViewPort(true);
		webSet.setLoadWithOverviewMode(true);
		webSet.setJavaScriptEnabled(true);
		webSet.setBuiltInZoomControls(true);
		webSet.setSupportZoom(true);
		webSet.setJavaScriptCanOpenWindowsAutomatically(true);
		web.setVerticalScrollBarEnabled(false);
		webSet.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		webSet.setDefaultTextEncodingName("gb2312");
		webSet.setPluginState(WebSettings.PluginState.ON);		
	}

	@Override
	public void onResume() {
		// getBusinessDate returns an Object, so the null check guards the Boolean unboxing; when
		// the flag is true the first page is reloaded and the flag reset to false, so each raised
		// flag causes one reload.
		if (HfApplication.getInstance().getBusinessDate(
				"aliveRefresh") != null
				&& (Boolean) HfApplication.getInstance().getBusinessDate(
						"aliveRefresh")) {
			System.out.println("refreshView 1111111111~~~");
			aliveInfo.clear();
			getAliveDevices(STARTINDEX, COUNT, selectTypeid, true);
			HfApplication.getInstance().saveBusinessDate("aliveRefresh", false);
		}
		super.onResume();
	}

	private void initToListener() {
		searchIco.setOnClickListener(this);
	}

	/**
	 * The first call inflates the layout, reads the user, creates the handler and dialog and
	 * starts both requests; later calls reuse the same rootView and its loaded data.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.alive_fg_layout, null);
			System.out.println("~~~~~~~crerateView~~~~~");
			localUser = HfApplication.getInstance().getPreference("userName");
			// Must run before the two requests below, because their callbacks post to the handler
			// it creates.
			initWedget(rootView);
			aliveInfo.clear();
			getAliveDevices(STARTINDEX, COUNT, selectTypeid, true);
			getAliveType();
		}
		// A view can have only one parent, so the reused root is detached from its previous
		// container; returning it while still attached would make the framework throw
		// IllegalStateException when adding it.
		ViewGroup parent = (ViewGroup) rootView.getParent();
		if (parent != null) {
			parent.removeView(rootView);
		}
		return rootView;
	}

	/**
	 * Posts the session id and a language code to the category endpoint, passing the login
	 * password to getPost. On code 0 every data entry becomes an AliveTypeBean appended to
	 * aliveTypes, then GETTYPESUCC is posted. Any other code, a parse exception or a transport
	 * error all post GETTYPEERROR.
	 */
	private void getAliveType() {
		Map<String, String> params = new HashMap<String, String>();
		params.put("session_id",
				(String) HfApplication.getInstance().getBusinessDate(
						"sessionId"));
		// "cn" when the application reports a Chinese locale, "en" otherwise.
		if (HfApplication.getInstance().isZh()) {
			params.put("lan", "cn");
		} else {
			params.put("lan", "en");
		}
		HttpInterfaceFactory
				.getPost("service/service/getlivetype?", params,
						(String) HfApplication.getInstance().getBusinessDate(
								"loginPwd"),
						new HttpInterfaceFactory.postCallBack() {

							@Override
							public void responseSuccess(String response) {
								try {
									JSONObject jobject = new JSONObject(response);
									int code = jobject.getInt("code");
									if (code == 0) {
										JSONArray array = jobject
												.getJSONArray("data");
										for (int i = 0; i < array.length(); i++) {
											JSONObject object = array
													.getJSONObject(i);
											AliveTypeBean type = new AliveTypeBean();
											type.setTypeId(object
													.getString("typeid"));
											type.setTypeName(object
													.getString("typename"));
											aliveTypes.add(type);
										}
										Message m = new Message();
										m.what = GETTYPESUCC;
										handler.sendMessage(m);
									} else {
										Message m = new Message();
										m.what = GETTYPEERROR;
										handler.sendMessage(m);
									}
								} catch (Exception e) {
									e.printStackTrace();
									Message m = new Message();
									m.what = GETTYPEERROR;
									handler.sendMessage(m);
								}
							}

							@Override
							public void responseError(int errorCode) {
								Message m = new Message();
								m.what = GETTYPEERROR;
								handler.sendMessage(m);
							}
						});
	}

	/**
	 * start is the list offset, count the page size and typeid the category. ifRefresh only picks
	 * the result message: true posts RESPONSESUCC, which builds a new adapter, and false posts
	 * NOTIFY to refresh the existing one. For example, a footer refresh after one page passes
	 * start=5, count=5.
	 */
	private void getAliveDevices(int start, int count, int typeid,
			final boolean ifRefresh) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("session_id",
				(String) HfApplication.getInstance().getBusinessDate(
						"sessionId"));
		params.put("index", start + "");
		params.put("count", count + "");
		params.put("typeid", typeid + "");
		HttpInterfaceFactory
				.getPost("service/service/getliveoftype?", params,
						(String) HfApplication.getInstance().getBusinessDate(
								"loginPwd"),
						new HttpInterfaceFactory.postCallBack() {

							@Override
							public void responseSuccess(String response) {
								try {
									JSONObject jobject = new JSONObject(response);
									int code = jobject.getInt("code");
									if (code == 0) {
										JSONArray array = jobject
												.getJSONArray("data");
										for (int i = 0; i < array.length(); i++) {
											AliveDeviceInfo aliveDevice = new AliveDeviceInfo();
											JSONObject object = array
													.getJSONObject(i);
											// An empty alive_num counts as 0. A non-numeric value
											// throws NumberFormatException, caught below as
											// SYSTEMERROR, and devices parsed before that entry
											// stay in aliveInfo.
											if (object.getString("alive_num")
													.equals("")) {
												aliveDevice.setAlive_num(0);
											} else {
												aliveDevice.setAlive_num(Integer
														.parseInt(object
																.getString("alive_num")));
											}
											aliveDevice.setAliveStatus(object
													.getString("device_status"));
											aliveDevice
													.setDevice_alive_intro(object
															.getString("device_alive_intro"));
											aliveDevice
													.setDevice_alive_title(object
															.getString("device_alive_title"));
											aliveDevice.setDeviceId(object
													.getString("device_id"));
											aliveDevice.setDeviceImg(object
													.getString("device_img"));
											// Same empty-means-zero rule as alive_num.
											if (object
													.getString("attention_num")
													.equals("")) {
												aliveDevice
														.setAttentionNum(0);
											} else {
												aliveDevice
														.setAttentionNum(Integer
																.parseInt(object
																		.getString("attention_num")));
											}
											aliveDevice.setUserName(object
													.getString("user_name"));
											aliveDevice
													.setIsUserAttention(object
															.getString("is_user_attention"));
											aliveDevice.setDeviceUrl(object.getString("device_url"));
											// Appended to the shared list; replacing the list on a
											// refresh relies on the caller clearing it first.
											aliveInfo.add(aliveDevice);
										}
										if (ifRefresh) {
											Message m = new Message();
											m.what = Consts.RESPONSESUCC;
											handler.sendMessage(m);
										} else {
											Message m = new Message();
											m.what = NOTIFY;
											handler.sendMessage(m);
										}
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

							// Every transport failure maps to CONNECT_TIME_OUT, whatever errorCode
							// holds.
							@Override
							public void responseError(int errorCode) {
								Message m = new Message();
								m.what = Consts.CONNECT_TIME_OUT;
								handler.sendMessage(m);
							}
						});
	}

	private void initWedget(View view) {
		// Looper.myLooper() is the calling thread's looper; onCreateView runs on the main thread,
		// so handleMessage can touch views.
		handler = new MyHandler(Looper.myLooper());
		 pdialog = ShowDialog.getDialog(context,
		 R.style.dialog, R.layout.dialog_layout);
		 // Touches outside the dialog do not close it; only the search result messages dismiss it.
		 pdialog.setCanceledOnTouchOutside(false);
	}

	/**
	 * Every case (loading, empty URI, failure) shows the same loading drawable. Images are cached
	 * in memory and on disk, decoded as RGB_565 (2 bytes per pixel instead of 4 for ARGB_8888) and
	 * downsampled by an integer factor.
	 */
	public DisplayImageOptions getDefDsiBgOpt() {
		return new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.ico_live_loading)
				.showImageForEmptyUri(R.drawable.ico_live_loading)
				.showImageOnFail(R.drawable.ico_live_loading)
				.cacheInMemory(true).bitmapConfig(Bitmap.Config.RGB_565)
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT).cacheOnDisc(true)
				.build();
	}

	private String getStringResouce(int id) {
		return context.getResources().getString(id);
	}

	@Override
	public void transfermsg() {

	}

	/**
	 * Same effect as a header refresh: the list is emptied and the first page of the current
	 * category reloaded.
	 */
	@Override
	public void refreshAlive() {
		aliveInfo.clear();
		getAliveDevices(STARTINDEX, COUNT, selectTypeid, true);
		System.out.println("refreshAlive~~~~~~~~~~~~");
	}

	/**
	 * Renders category names in the horizontal strip. The row at selectPos gets the selected tab
	 * background and text colour, the others the normal ones. setBottom only stores the index; a
	 * redraw needs notifyDataSetChanged.
	 */
	class HorizontalListViewAdapter extends BaseAdapter {
		private List<AliveTypeBean> aliveTypes;
		private int selectPos = 0;

		private HorizontalListViewAdapter(List<AliveTypeBean> types) {
			this.aliveTypes = types;
		}

		@Override
		public int getCount() {
			return aliveTypes.size();
		}

		@Override
		public Object getItem(int position) {
			return aliveTypes.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		public void setBottom(int select) {
			selectPos = select;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// Standard holder reuse: a recycled row keeps its TextView in the tag, so findViewById
			// runs once per inflated row.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(context).inflate(
						R.layout.alive_title_item, null);
				holder.titleText = (TextView) convertView
						.findViewById(R.id.itemText);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			if (selectPos == position) {
				holder.titleText
						.setBackgroundResource(R.drawable.tab_provision_down);
				holder.titleText.setTextColor(Color.parseColor("#fe9232"));
			} else {
				holder.titleText
						.setBackgroundResource(R.drawable.tab_provision_nor);
				holder.titleText.setTextColor(Color.parseColor("#51606a"));
			}
			holder.titleText.setText((aliveTypes.get(position)).getTypeName());
			return convertView;
		}

		class ViewHolder {
			TextView titleText;
		}
	}

	/**
	 * Binds device rows from the shared list. The top label reads offline when the status is "0",
	 * otherwise "mine" when the owner matches localUser, otherwise the top label.
	 */
	class AliveAdapter extends BaseAdapter {
		private List<AliveDeviceInfo> aliveDevices = null;
		// set once the first row has been bound, so repeated binds of row 0 are skipped
		private boolean positionAgain = false;

		private AliveAdapter(List<AliveDeviceInfo> Devices) {
			this.aliveDevices = Devices;
		}

		@Override
		public int getCount() {
			return aliveDevices.size();
		}

		@Override
		public Object getItem(int position) {
			return aliveDevices.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(context).inflate(
						R.layout.alive_adapter_layout, null);
				holder.aliveName = (TextView) convertView
						.findViewById(R.id.aliveDeviceName);
				holder.aliveNum = (TextView) convertView
						.findViewById(R.id.aliveNum);
				holder.attentionNum = (TextView) convertView
						.findViewById(R.id.attentionNum);
				holder.topBtn = (TextView) convertView
						.findViewById(R.id.aliveTop);
				holder.aliveImage = (ImageView) convertView
						.findViewById(R.id.aliveImage);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			if (aliveDevices.get(position).getAliveStatus().equals("0")) {
				holder.topBtn
						.setText(getStringResouce(R.string.alive_fg_adapter_offline));
			} else {
				if (localUser
						.equals(aliveDevices.get(position).getUserName())) {
					holder.topBtn
							.setText(getStringResouce(R.string.alive_fg_adapter_mine));
				} else {
					holder.topBtn
							.setText(getStringResouce(R.string.alive_fg_adapter_top));
				}
			}
			// Rows other than 0 always bind and reset positionAgain. Row 0 binds only while the
			// flag is false and then sets it. Tracing getView calls for 0, 0, 1, 0: the first
			// binds, the second leaves the holder's previous content, the third binds row 1 and
			// resets the flag, the fourth binds row 0 again.
			if (position != 0) {
				ImageLoaderUtil.getImageLoader().displayImage(
						aliveDevices.get(position).getDeviceImg(),
						holder.aliveImage, getDefDsiBgOpt());
				System.out.println("aliveName::::::::"
						+ aliveDevices.get(position).getDevice_alive_title());
				holder.aliveName.setText(aliveDevices.get(position)
						.getDevice_alive_title());
				holder.aliveNum.setText(getStringResouce(R.string.alive_fg_alivenum)
						+ aliveDevices.get(position).getAlive_num());
				holder.attentionNum
						.setText(getStringResouce(R.string.alive_fg_attentionNum)
								+ (aliveDevices.get(position)
										.getAttentionNum()));
				positionAgain = false;
			} else {
				if (!positionAgain) {
					ImageLoaderUtil.getImageLoader().displayImage(
							aliveDevices.get(position).getDeviceImg(),
							holder.aliveImage, getDefDsiBgOpt());
					System.out.println("aliveName::::::::0000000"
							+ aliveDevices.get(position).getDevice_alive_title());
					holder.aliveName.setText(aliveDevices.get(position)
							.getDevice_alive_title());
					holder.aliveNum.setText(getStringResouce(R.string.alive_fg_alivenum)
							+ aliveDevices.get(position).getAlive_num());
					holder.attentionNum
							.setText(getStringResouce(R.string.alive_fg_attentionNum)
									+ (aliveDevices.get(position)
											.getAttentionNum()));
					positionAgain = true;
				}
			}
			return convertView;
		}

		class ViewHolder {
			TextView aliveName;
			TextView aliveNum;
			TextView attentionNum;
			TextView topBtn;
			ImageView aliveImage;
		}
	}

	/**
	 * The search icon only shows the "developing" toast.
	 */
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.searchIco:
			ToastUtils.showToast(context, getStringResouce(R.string.developing), Toast.LENGTH_SHORT);
			break;
		}
	}

	/**
	 * Runs on the looper passed in initWedget and turns each request's result code into UI work.
	 */
	class MyHandler extends Handler {
		private MyHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// A fresh adapter over aliveInfo replaces any earlier one after a reload from index 0.
			case Consts.RESPONSESUCC:
				adapter = new AliveAdapter(aliveInfo);
				break;
			case Consts.SYSTEMERROR:
				ToastUtils.showToast(context, getStringResouce(R.string.loading_system_error),
						Toast.LENGTH_SHORT);
				break;
			case Consts.CONNECT_TIME_OUT:
				ToastUtils.showToast(context, getStringResouce(R.string.step_set_bind_timeout),
						Toast.LENGTH_SHORT);
				break;
			case NOTIFY:
				adapter.notifyDataSetChanged();
				break;
			case SEARCHFAILURE:
				// Each search outcome closes the progress dialog first, checking isShowing so a
				// dialog that is not showing is left alone.
				if (pdialog != null && pdialog.isShowing()) {
					pdialog.dismiss();
				}
				ToastUtils.showToast(context, getStringResouce(R.string.alivenum_search_error),
						Toast.LENGTH_SHORT);
				break;
			case SEARCHSUCC:
				if (pdialog != null && pdialog.isShowing()) {
					pdialog.dismiss();
				}
				// The input is cleared before the result screen opens; the found device was
				// already stored under "selectDevice".
				aliveNum.setText("");
				Intent i = new Intent(context, SearchResultActivity.class);
				startActivity(i);
				break;
			case NOTFOUND:
				if (pdialog != null && pdialog.isShowing()) {
					pdialog.dismiss();
				}
				ToastUtils.showToast(context, getStringResouce(R.string.alivenum_num_error),
						Toast.LENGTH_SHORT);
				break;
			case GETTYPESUCC:
				// Categories are shown only once their request has filled aliveTypes.
				titleAdapter = new HorizontalListViewAdapter(aliveTypes);
				horListView.setAdapter(titleAdapter);
				break;
			case GETTYPEERROR:
				ToastUtils.showToast(context, getStringResouce(R.string.alive_setting_gettype_error),
						Toast.LENGTH_SHORT);
				break;
			}
		}
	}
	
	/**
	 * Shows the progress dialog and posts the entered number. Code 0 parses the single data object
	 * into an AliveDeviceInfo and stores it as "selectDevice". Code 1044 posts NOTFOUND. Any other
	 * code, a parse exception or a transport error posts SEARCHFAILURE. Needs initWedget to have
	 * run, since it uses pdialog and handler.
	 */
	private void searchSubmit(String aliveNumInput) {
		pdialog.show();
		Map<String, String> params = new HashMap<String, String>();
		params.put("session_id",
				(String) HfApplication.getInstance().getBusinessDate(
						"sessionId"));
		params.put("alive_num", aliveNumInput);
		HttpInterfaceFactory
				.getPost("service/service/alivedevice?", params,
						(String) HfApplication.getInstance().getBusinessDate(
								"loginPwd"),
						new HttpInterfaceFactory.postCallBack() {

							@Override
							public void responseSuccess(String response) {
								try {
									JSONObject jobject = new JSONObject(response);
									int code = jobject.getInt("code");
									if (code == 0) {
										JSONObject object = jobject
												.getJSONObject("data");
										AliveDeviceInfo aliveDevice = new AliveDeviceInfo();
										// Same empty-means-zero parsing as the list request; a
										// non-numeric value ends in SEARCHFAILURE.
										if (object.getString("alive_num")
												.equals("")) {
											aliveDevice.setAlive_num(0);
										} else {
											aliveDevice.setAlive_num(Integer
													.parseInt(object
															.getString("alive_num")));
										}
										aliveDevice.setAliveStatus(object
												.getString("device_status"));
										aliveDevice
												.setDevice_alive_intro(object
														.getString("device_alive_intro"));
										aliveDevice
												.setDevice_alive_title(object
														.getString("device_alive_title"));
										aliveDevice.setDeviceId(object
												.getString("device_id"));
										aliveDevice.setDeviceImg(object
												.getString("device_img"));
										if (object.getString("attention_num")
												.equals("")) {
											aliveDevice
													.setAttentionNum(0);
										} else {
											aliveDevice
													.setAttentionNum(Integer
															.parseInt(object
																	.getString("attention_num")));
										}
										aliveDevice.setUserName(object
												.getString("user_name"));
										aliveDevice.setDeviceUrl(object.getString("device_url"));
										aliveDevice
												.setIsUserAttention(object
														.getString("is_user_attention"));
										// Stored before SEARCHSUCC is posted, so the device is in
										// place by the time SearchResultActivity is started.
										HfApplication.getInstance()
												.saveBusinessDate(
														"selectDevice",
														aliveDevice);
										Message m = new Message();
										m.what = SEARCHSUCC;
										handler.sendMessage(m);
									} else if (code == 1044) {
										Message m = new Message();
										m.what = NOTFOUND;
										handler.sendMessage(m);
									} else {
										Message m = new Message();
										m.what = SEARCHFAILURE;
										handler.sendMessage(m);
									}
								} catch (Exception e) {
									e.printStackTrace();
									Message m = new Message();
									m.what = SEARCHFAILURE;
									handler.sendMessage(m);
								}
							}

							@Override
							public void responseError(int errorCode) {
								Message m = new Message();
								m.what = SEARCHFAILURE;
								handler.sendMessage(m);
							}
						});
	}

	/**
	 * The offset is the current list size, so pages follow on without overlap: with 10 devices
	 * loaded this asks for index 10, count 5, appends them and posts NOTIFY.
	 */
	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		System.out.println("1111111111111111");
		getAliveDevices(aliveInfo.size(), COUNT, selectTypeid, false);
	}

	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		System.out.println("22222222222222222222");
		// Clearing before the request lets the reply replace the list rather than add to it.
		aliveInfo.clear();
		getAliveDevices(STARTINDEX, COUNT, selectTypeid, true);
	}
}

/*
 * Shows one date's alarm images in a paged grid and lets the user check images and delete them on
 * the server. onCreate reads the chosen date bean from the application store and asks for the
 * first page. getAlarmInfo posts the request, appends the parsed rows to details and sends a code
 * to MyHandler, which rebuilds or notifies the GridAdapter. Delete mode is stored under
 * "alarmdelete" in the application store and mirrored in ifDelete; the adapter reads the stored
 * value on each bind to show the checkboxes. Checked rows gather in selectAlarm, subSelectFile
 * sends their ids, and a successful delete reloads from index zero.
 */
package com.pellarel.rain.housekeeping;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.pellarel.rain.config.Consts;
import com.pellarel.rain.base.HfApplication;
import com.pellarel.rain.bean.AlarmDataBean;
import com.pellarel.rain.bean.AlarmDetail;
import com.pellarel.rain.factory.HttpInterfaceFactory;
import com.pellarel.rain.factory.HttpInterfaceFactory.postCallBack;
import com.pellarel.rain.ui.BaseActivity;
import com.pellarel.rain.util.DebugUtil;
import com.pellarel.rain.util.ImageLoaderUtil;
import com.pellarel.rain.util.ToastUtils;
import com.pellarel.smallraindrops.again.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.xc.hdscreen.view.PullToRefreshView;
import com.xc.hdscreen.view.PullToRefreshView.OnFooterRefreshListener;
import com.xc.hdscreen.view.PullToRefreshView.OnHeaderRefreshListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import roboguice.inject.InjectView;

public class AlarmImageDetailActivity extends BaseActivity implements
		OnClickListener, OnItemClickListener, OnHeaderRefreshListener,
		OnFooterRefreshListener {
	@InjectView(R.id.alarmDetailBack)
	private ImageView detailBack;
	@InjectView(R.id.detalTitle)
	private TextView detailTitle;
	@InjectView(R.id.detailImage)
	private GridView gridView;
	@InjectView(R.id.deleteText)
	private TextView deleteText;
	/**
	 * The one list that every GridAdapter made here wraps by reference. Page loads append to it
	 * and refreshes clear it, so the grid only shows a change after a notify or a new adapter.
	 */
	private List<AlarmDetail> details = new ArrayList<AlarmDetail>();
	private MyHandler handler;
	/**
	 * Offset for the first page and the page size, sent as the "index" and "count" request values.
	 */
	private static final int STARTINDEX = 0;
	private static final int COUNT = 18;
	@InjectView(R.id.pullRefreshView)
	private PullToRefreshView pullRefreshView;
	private PopupWindow deletePop;
	private TextView alarmSelectAll;
	private TextView alarmDelete;
	/**
	 * Handler code for a footer load, which keeps the current adapter and its checks instead of
	 * replacing it.
	 */
	private static final int REFRESH = 2723;
	/**
	 * AlarmDetail objects picked for deletion, in the order they were checked; getdetailId builds
	 * the request ids from this list.
	 */
	private List<AlarmDetail> selectAlarm = new ArrayList<AlarmDetail>();
	/**
	 * Read in onCreate. Its getData value is the date sent with every page request and passed to
	 * the gallery.
	 */
	private AlarmDataBean alarmDevice = null;
	/**
	 * Codes that subSelectFile's callbacks send to MyHandler.
	 */
	private static final int DELETEFAILURE = 1025;
	private static final int DELETESUCCESS = 1026;
	/**
	 * Mirrors the "alarmdelete" entry in the application store, which GridAdapter reads to show or
	 * hide the checkboxes.
	 */
	private boolean ifDelete = false;
	/**
	 * Drives the select-all button's label and toggle. It is the activity's own field and is
	 * separate from the adapter field of the same name.
	 */
	private boolean ifSelectAll = false;
	/**
	 * Built when the activity is constructed, so adapter is never null before onCreate runs.
	 */
	private GridAdapter adapter = new GridAdapter(details);@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.alarm_detail_layout);
		alarmDevice = (AlarmDataBean) HfApplication.getInstance()
				.getBusinessDate("alarmDevice");
		// initToWedget must run before getAlarmInfo, because the request callbacks post to the
		// handler that initToWedget creates.
		initToWedget();
		detailTitle.setText(getStringResouce(R.string.alarm_detail_title));
		getAlarmInfo(STARTINDEX, true);
		// A grid keeps one item listener, so this replaces the listener set to the activity in
		// initToWedget, and taps open the gallery.
		gridView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long arg3) {
				System.out.println("position::" + position);
				Intent i = new Intent(AlarmImageDetailActivity.this,
						ImageGalleryActivity.class);
				i.putExtra("position", position);
				i.putExtra("data", alarmDevice.getData());
				// The loaded list goes through the application store under "imagedetail", while
				// the intent carries only the tapped position and the date.
				HfApplication.getInstance().saveBusinessDate("imagedetail",
						details);
				startActivity(i);
			}
		});
	}

	/**
	 * Requests COUNT alarms from offset index for the date and appends them to details before
	 * messaging the handler. ifRefresh true leads to a new adapter and false to a notify of the
	 * current one.
	 */
	private void getAlarmInfo(int index, final boolean ifRefresh) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("session_id",
				(String) HfApplication.getInstance().getBusinessDate(
						"sessionId"));
		params.put("date", alarmDevice.getData());
		params.put("index", index + "");
		params.put("count", COUNT + "");
		// The password is read from the application store under "loginPwd" and passed to getPost
		// with the path and the form values.
		HttpInterfaceFactory.getPost("service/service/getdatealarm?", params,
				(String) HfApplication.getInstance().getBusinessDate(
						"loginPwd"), new postCallBack() {
					@Override
					public void responseSuccess(String response) {
						try {
							JSONObject jobject = new JSONObject(response);
							int code = jobject.getInt("code");
							// Only code 0 counts as success. Any other code, or an exception from
							// a missing field in any row, sends SYSTEMERROR, and rows parsed
							// before the failing one stay in details.
							if (code == 0) {
								JSONArray array = jobject.getJSONArray("data");
								System.out.println("ImageLength::"
										+ array.length());
								for (int i = 0; i < array.length(); i++) {
									JSONObject object = array.getJSONObject(i);
									AlarmDetail alarm = new AlarmDetail();
									alarm.setAlarmImg(object
											.getString("alarm_img"));
									alarm.setDatas(object.getString("dates"));
									alarm.setDeviceId(object
											.getString("device_id"));
									alarm.setEventType(object
											.getString("event_type"));
									alarm.setTimes(object.getString("times"));
									alarm.setId(object.getString("id"));
									details.add(alarm);
								}
								if (ifRefresh) {
									Message m = new Message();
									m.what = Consts.RESPONSESUCC;
									handler.sendMessage(m);
								} else {
									Message m = new Message();
									m.what = REFRESH;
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

					@Override
					public void responseError(int errorCode) {
						Message m = new Message();
						m.what = Consts.CONNECT_TIME_OUT;
						handler.sendMessage(m);
					}
				});
	}

	/**
	 * Inflates the bottom bar used in delete mode and assigns its two buttons to fields.
	 * initToWedget calls it before attaching listeners to those buttons, which would be null
	 * otherwise.
	 */
	private PopupWindow getEditPop() {
		View view = LayoutInflater.from(this).inflate(
				R.layout.alarm_delete_pop, null);
		PopupWindow pop = new PopupWindow(view, LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		alarmDelete = (TextView) view.findViewById(R.id.alarmDelete);
		alarmSelectAll = (TextView) view.findViewById(R.id.alarmSelectAll);

		return pop;
	}

	private String getStringResouce(int id) {
		return getResources().getString(id);
	}

	private void initToWedget() {
		detailBack.setOnClickListener(this);
		// The handler is bound to the looper of the thread running onCreate, so its cases can
		// touch the views.
		handler = new MyHandler(Looper.myLooper());
		// The grid holds an adapter over details from the start, so delete mode, select-all and back
		// work even before a page has loaded.
		gridView.setAdapter(adapter);
		// A transparent selector, so tapping a cell draws no highlight.
		gridView.setSelector(new ColorDrawable(0));
		gridView.setOnItemClickListener(this);
		deleteText.setOnClickListener(this);
		pullRefreshView.setOnHeaderRefreshListener(this);
		pullRefreshView.setOnFooterRefreshListener(this);
		deletePop = getEditPop();
		alarmSelectAll.setOnClickListener(this);
		alarmDelete.setOnClickListener(this);
	}

	/**
	 * Every load case ends both pull states, so the spinner stops whether the page came back or
	 * failed.
	 */
	class MyHandler extends Handler {
		private MyHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case Consts.RESPONSESUCC:
				pullRefreshView.onFooterRefreshComplete();
				pullRefreshView.onHeaderRefreshComplete();
				// A new adapter over the same details list also starts a new, empty select map, so
				// no stale position checks survive a reload.
				adapter = new GridAdapter(details);
				gridView.setAdapter(adapter);
				break;
			case REFRESH:
				pullRefreshView.onHeaderRefreshComplete();
				pullRefreshView.onFooterRefreshComplete();
				adapter.notifyDataSetChanged();
				// Jumps to the last loaded row, for example index 35 after a second page of 18.
				gridView.setSelection(adapter.getCount() - 1);
				break;
			case Consts.SYSTEMERROR:
				pullRefreshView.onHeaderRefreshComplete();
				pullRefreshView.onFooterRefreshComplete();
				ToastUtils.showToast(AlarmImageDetailActivity.this,
						getStringResouce(R.string.alarm_detail_error),
						Toast.LENGTH_SHORT);
				break;
			case Consts.CONNECT_TIME_OUT:
				pullRefreshView.onHeaderRefreshComplete();
				pullRefreshView.onFooterRefreshComplete();
				ToastUtils.showToast(AlarmImageDetailActivity.this,
						getStringResouce(R.string.alarm_detail_error),
						Toast.LENGTH_SHORT);
				break;
			// A failed delete leaves delete mode and drops all checks, but keeps the loaded list
			// as it was.
			case DELETEFAILURE:
				// Closes the progress dialog that onClick opened before calling subSelectFile.
				dismissDialog();
				ToastUtils.showToast(AlarmImageDetailActivity.this,
						getStringResouce(R.string.alarm_delete_failure),
						Toast.LENGTH_SHORT);
				HfApplication.getInstance().saveBusinessDate("alarmdelete",
						false);
				ifDelete = false;
				selectAlarm.clear();
				adapter.allUnSelect();
				ifSelectAll = false;
				alarmSelectAll
						.setText(getStringResouce(R.string.alarm_detail));
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				if (deletePop != null && deletePop.isShowing()) {
					deletePop.dismiss();
				}
				break;
			// Runs the same reset as a failure, then clears details and reloads page zero, so
			// deleted images vanish. It also stores true under "alarmRefresh".
			case DELETESUCCESS:
				dismissDialog();
				ToastUtils.showToast(AlarmImageDetailActivity.this,
						getStringResouce(R.string.alarm_delete_success),
						Toast.LENGTH_SHORT);
				HfApplication.getInstance().saveBusinessDate("alarmdelete",
						false);
				ifDelete = false;
				selectAlarm.clear();
				adapter.allUnSelect();
				ifSelectAll = false;
				alarmSelectAll
						.setText(getStringResouce(R.string.alarm_detail));
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				if (deletePop != null && deletePop.isShowing()) {
					deletePop.dismiss();
				}
				details.clear();
				getAlarmInfo(STARTINDEX, true);
				HfApplication.getInstance().saveBusinessDate("alarmRefresh",true);
				break;
			}
		}
	}

	/**
	 * Uses one placeholder drawable while loading, for an empty URI and on failure, and caches in
	 * memory and on disc. RGB_565 uses 2 bytes per pixel against 4 for ARGB_8888. A new options
	 * object is built on each call, and getView calls it for every bind.
	 */
	public DisplayImageOptions getDefDsiImgOpt() {
		return new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.pic_pick_nor)
				.showImageForEmptyUri(R.drawable.pic_pick_nor)
				.showImageOnFail(R.drawable.pic_pick_nor).cacheInMemory(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
				.cacheOnDisc(true).build();
	}

	/**
	 * Binds the image and checkbox for each row of the shared list. select maps checked positions
	 * to themselves and is the source of each row's checked state.
	 */
	class GridAdapter extends BaseAdapter {
		private List<AlarmDetail> alarms = new ArrayList<AlarmDetail>();
		private boolean positionAgain = false;
		private boolean ifSelectAll = false;

		/**
		 * Keeps the caller's list by reference rather than copying it, so appends to details show
		 * here after a notify.
		 */
		private GridAdapter(List<AlarmDetail> details) {
			this.alarms = details;
			select = new HashMap<Integer, Integer>();
		}

		@Override
		public int getCount() {
			return alarms.size();
		}

		public void clearSelect() {
			this.select.clear();
		}

		@Override
		public Object getItem(int position) {
			return alarms.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Marks every currently loaded position. Rows added by a later footer load are not in the
		 * map.
		 */
		public void selectAll() {
			for (int i = 0; i < alarms.size(); i++) {
				select.put(i, i);
			}
		}

		public void allUnSelect() {
			ifSelectAll = false;
			this.select.clear();
		}

		Map<Integer, Integer> select;

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder holder;
			// Inflates a row only when no recycled view is offered, and keeps its views in a
			// ViewHolder tag to skip lookups on reuse.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(AlarmImageDetailActivity.this)
						.inflate(R.layout.alarm_detail_adapter, null);
				holder.alarmImg = (ImageView) convertView
						.findViewById(R.id.alarmImg);
				holder.selectImg = (CheckBox) convertView
						.findViewById(R.id.selectImg);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// Row 0 and the other rows run the same steps and differ only in the value left in
			// positionAgain.
			if (position != 0) {
				boolean delete = false;
				// With no stored value the rows count as not in delete mode, so the checkboxes
				// stay hidden.
				if (HfApplication.getInstance().getBusinessDate("alarmdelete") != null) {
					delete = (Boolean) HfApplication.getInstance()
							.getBusinessDate("alarmdelete");
				}
				if (delete) {
					holder.selectImg.setVisibility(View.VISIBLE);
				} else {
					holder.selectImg.setVisibility(View.GONE);
				}
				// The tag carries the position that the listener uses as the key in select.
				holder.selectImg.setTag(position);
				// With the activity-level select-all, selectAll has already filled select, so
				// every loaded row comes out checked here.
				if (ifSelectAll) {
					holder.selectImg.setChecked(true);
				} else {
					if (select.containsKey(position)) {
						holder.selectImg.setChecked(true);
					} else {
						holder.selectImg.setChecked(false);
					}
				}
				holder.selectImg
						.setOnCheckedChangeListener(new OnCheckedChangeListener() {
							@Override
							public void onCheckedChanged(
									CompoundButton buttonView, boolean isChecked) {
								// Checking adds the position to select and the row's AlarmDetail
								// to selectAlarm, skipping duplicates. Unchecking removes both,
								// but only if the position was in select.
								if (isChecked) {
									if (!select.containsKey(buttonView.getTag())) {
										select.put(
												(Integer) buttonView.getTag(),
												position);

										if (!selectAlarm.contains(alarms
												.get(position))) {
											selectAlarm.add(alarms
													.get(position));
										}
										DebugUtil.d("selectedPath~~", alarms
												.get(position).getAlarmImg());
									}
								} else {
									System.out
											.println("cancle 111................");
									if (select.containsKey(buttonView.getTag())) {
										if (selectAlarm.contains(alarms
												.get(position))) {
											selectAlarm.remove(alarms
													.get(position));
										}
										System.out
												.println("cancle11 select::"
														+ alarms.get(position)
																.getId());
										select.remove((Integer) buttonView
												.getTag());

									}

								}
							}
						});
				// Loads the alarm_img URL into the cell through Universal Image Loader, showing
				// the placeholder until it arrives.
				ImageLoaderUtil.getImageLoader().displayImage(
						alarms.get(position).getAlarmImg(), holder.alarmImg,
						getDefDsiImgOpt());
				positionAgain = false;
			} else {
				boolean delete = false;
				if (HfApplication.getInstance().getBusinessDate("alarmdelete") != null) {
					delete = (Boolean) HfApplication.getInstance()
							.getBusinessDate("alarmdelete");
				}
				if (delete) {
					holder.selectImg.setVisibility(View.VISIBLE);
				} else {
					holder.selectImg.setVisibility(View.GONE);
				}
				holder.selectImg.setTag(position);

				// Same rule as the other branch: checked exactly when the position is in select.
				if (ifSelectAll) {
					holder.selectImg.setChecked(true);
				} else {
					if (select.containsKey(position)) {
						holder.selectImg.setChecked(true);
					} else {
						holder.selectImg.setChecked(false);
					}
				}
				holder.selectImg
						.setOnCheckedChangeListener(new OnCheckedChangeListener() {

							@Override
							public void onCheckedChanged(
									CompoundButton buttonView, boolean isChecked) {
								if (isChecked) {
									if (!select.containsKey(buttonView.getTag())) {
										select.put(
												(Integer) buttonView.getTag(),
												position);

										if (!selectAlarm.contains(alarms
												.get(position))) {
											selectAlarm.add(alarms
													.get(position));
										}
										DebugUtil.d("selectedPath~~", alarms
												.get(position).getAlarmImg());

									}

								} else {
									System.out.println("cancle ................");
									if (select.containsKey(buttonView.getTag())) {

										select.remove((Integer) buttonView
												.getTag());
										System.out.println("cancle select::"
												+ alarms.get(position)
														.getAlarmImg());
										if (selectAlarm.contains(alarms
												.get(position))) {
											selectAlarm.remove(alarms
													.get(position));
										}

									}
								}
							}
						});
				ImageLoaderUtil.getImageLoader().displayImage(
						alarms.get(position).getAlarmImg(), holder.alarmImg,
						getDefDsiImgOpt());
				positionAgain = true;

			}

			return convertView;
		}

		class ViewHolder {
			ImageView alarmImg;
			CheckBox selectImg;
		}
	}

	/**
	 * The back, delete-mode, select-all and confirm buttons share this method. Leaving delete mode
	 * resets the stored flag, both selections, the select-all label and the popup in one fixed
	 * sequence.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.alarmDetailBack:
			// Leaves delete mode cleanly before finishing, so the stored "alarmdelete" flag is not
			// left true.
			if (ifDelete) {
				HfApplication.getInstance().saveBusinessDate("alarmdelete",
						false);
				ifDelete = false;
				selectAlarm.clear();
				adapter.allUnSelect();
				ifSelectAll = false;
				alarmSelectAll
						.setText(getStringResouce(R.string.alarm_detail));
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				if (deletePop != null && deletePop.isShowing()) {
					deletePop.dismiss();
				}
			}
			finish();
			break;
		case R.id.deleteText:
			if (ifDelete) {
				HfApplication.getInstance().saveBusinessDate("alarmdelete",
						false);
				ifDelete = false;
				selectAlarm.clear();
				adapter.allUnSelect();
				ifSelectAll = false;
				alarmSelectAll
						.setText(getStringResouce(R.string.alarm_detail));
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				if (deletePop != null && deletePop.isShowing()) {
					deletePop.dismiss();
				}
			} else {
				// The store flag is set before the notify, so the rebind that follows shows every
				// checkbox.
				HfApplication.getInstance()
						.saveBusinessDate("alarmdelete", true);
				ifDelete = true;
				selectAlarm.clear();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				// Shows the delete bar along the bottom of the window, anchored to the grid.
				deletePop.showAtLocation(gridView, Gravity.BOTTOM, 0, 0);
			}
			break;
		case R.id.alarmSelectAll:
			if (ifSelectAll) {
				selectAlarm.clear();
				adapter.allUnSelect();
				adapter.notifyDataSetChanged();
				ifSelectAll = false;
				alarmSelectAll
						.setText(getStringResouce(R.string.alarm_detail));
			} else {
				// Select-all takes only the items loaded so far, not every alarm for the date.
				// Each loaded row is put in the adapter's per-position map, so unchecking one later
				// also takes it out of selectAlarm.
				selectAlarm.clear();
				adapter.clearSelect();
				adapter.selectAll();
				adapter.notifyDataSetChanged();
				selectAlarm.addAll(details);
				ifSelectAll = true;
				alarmSelectAll.setText(getStringResouce(R.string.alarm_not_all));
			}
			break;
		case R.id.alarmDelete:
			// Confirming with nothing checked sends no request and just leaves delete mode.
			if (selectAlarm.size() < 1) {
				HfApplication.getInstance().saveBusinessDate("alarmdelete",
						false);
				ifDelete = false;
				selectAlarm.clear();
				adapter.allUnSelect();
				ifSelectAll = false;
				alarmSelectAll
						.setText(getStringResouce(R.string.alarm_detail));
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				if (deletePop != null && deletePop.isShowing()) {
					deletePop.dismiss();
				}
			} else {
				// The progress dialog stays up until MyHandler gets DELETESUCCESS or
				// DELETEFAILURE.
				showProDialog();
				subSelectFile();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Posts the selected ids to the remove endpoint. A non-zero code, a parse error and a
	 * transport error all end in DELETEFAILURE.
	 */
	private void subSelectFile() {
		Map<String, String> params = new HashMap<String, String>();
		params.put("session_id",
				(String) HfApplication.getInstance().getBusinessDate(
						"sessionId"));
		params.put("id", getdetailId());
		HttpInterfaceFactory.getPost("service/service/removealarm?", params,
				HfApplication.getInstance().getPreference("loginPwd"),
				new postCallBack() {
					@Override
					public void responseSuccess(String response) {
						try {
							JSONObject jobject = new JSONObject(response);
							int code = jobject.getInt("code");
							if (code == 0) {
								Message m = new Message();
								m.what = DELETESUCCESS;
								handler.sendMessage(m);
							} else {
								Message m = new Message();
								m.what = DELETEFAILURE;
								handler.sendMessage(m);
							}
						} catch (Exception e) {
							e.printStackTrace();
							Message m = new Message();
							m.what = DELETEFAILURE;
							handler.sendMessage(m);
						}
					}

					@Override
					public void responseError(int errorCode) {
						Message m = new Message();
						m.what = DELETEFAILURE;
						handler.sendMessage(m);

					}
				});

	}

	/**
	 * Joins the selected ids with commas in selection order, so ids 7, 12 and 30 give "7,12,30".
	 * An empty selection gives an empty string, but onClick only calls this with at least one
	 * item.
	 */
	private String getdetailId() {
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < selectAlarm.size(); i++) {
			buffer.append(selectAlarm.get(i).getId());
			if (i != selectAlarm.size() - 1) {
				buffer.append(",");
			}
		}
		System.out.println("select id is ::  " + buffer.toString());
		return buffer.toString();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

	}

	/**
	 * In delete mode the first back press only leaves the mode, and a second one closes the
	 * screen.
	 */
	@Override
	public void onBackPressed() {
		if (ifDelete) {
			HfApplication.getInstance().saveBusinessDate("alarmdelete", false);
			ifDelete = false;
			selectAlarm.clear();
			adapter.allUnSelect();
			ifSelectAll = false;
			alarmSelectAll.setText(getStringResouce(R.string.alarm_detail));
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
			if (deletePop != null && deletePop.isShowing()) {
				deletePop.dismiss();
			}
			return;
		}
		super.onBackPressed();
	}

	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		// The paging offset is the count already loaded. With 36 items shown, the next request
		// asks for index 36 with count 18. Passing false makes the handler notify the adapter over
		// the grown list, so the rows keep their checks in delete mode.
		getAlarmInfo(details.size(), false);

	}

	/**
	 * Leaves delete mode first, because reloading replaces the adapter and its select map. Then it
	 * empties details and asks for page zero, which leads to RESPONSESUCC.
	 */
	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		if (ifDelete) {
			HfApplication.getInstance().saveBusinessDate("alarmdelete", false);
			ifDelete = false;
			selectAlarm.clear();
			adapter.allUnSelect();
			ifSelectAll = false;
			alarmSelectAll.setText(getStringResouce(R.string.alarm_detail));
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
			if (deletePop != null && deletePop.isShowing()) {
				deletePop.dismiss();
			}
		}
		details.clear();
		getAlarmInfo(STARTINDEX, true);

	}
}

/*
 * Lists the user's devices whose alarm can be switched, and lets the user turn each device's alarm
 * on or off. onCreate sends a session-bound request whose JSON reply is parsed into mineDevice. A
 * message to the main-thread MyHandler then binds MyAdapter to the list. Each row's open or stop
 * control first sets the alarm on the device through a native call on a worker thread, then
 * records the new state on the server. Network callbacks fill mineDevice and post result codes,
 * while all list-view changes, toasts and dialog dismissals happen in MyHandler.
 */
package com.pellarel.rain.housekeeping;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.pellarel.rain.config.Consts;
import com.pellarel.PlatForm.PlatFormMediaPlayer;
import com.pellarel.rain.base.HfApplication;
import com.pellarel.rain.bean.DeviceInfo;
import com.pellarel.rain.factory.HttpInterfaceFactory;
import com.pellarel.rain.ui.BaseActivity;
import com.pellarel.rain.util.ToastUtils;
import com.pellarel.smallraindrops.again.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import roboguice.inject.InjectView;

/**
 * 设置报警
 */
public class SettingAlarmActivity extends BaseActivity implements
        View.OnClickListener {
    @InjectView(R.id.setAlarmBack) private ImageView alarmBack;
    @InjectView(R.id.alarmList) private ListView alarmList;
    /**
     * Shared device list: responseSuccess appends to it, MyAdapter uses this same list object as
     * its data, and the handler clears it before each reload.
     */
    private List<DeviceInfo> mineDevice = new ArrayList<DeviceInfo>();
    /**
     * Message codes for the open and close results, handled in MyHandler's switch next to the
     * Consts codes, so each must differ from those within that switch.
     */
    private static final int OPENSUCCESS = 2036;
    private static final int CLOSESUCCESS = 2037;
    private static final int OPENFAILURE = 2034;
    private static final int CLOSEFAILURE = 2035;
    private static final int OPENALARM = 2705;
    private static final int CLOSEALARM = 2706;
    /**
     * Null until the first RESPONSESUCC message arrives; after that it is replaced with a new
     * adapter on every successful load.
     */
    private MyAdapter adapter;
    private MyHandler handler;
    /**
     * Stays 0 here and is passed as the channel argument to every native alarm call.
     */
    private int channelId = 0;
    /**
     * Read once in onCreate from preferences and passed to each native alarm call.
     */
    private String userName = "";
    /**
     * Built once in initWedget; onBackPressed and the close icon dismiss it.
     */
    private PopupWindow getTimePop;
    private ImageView closePop;
    private Button submitTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initWedget must run before getAlarmDevice, because the reply is delivered through
        // handler, which initWedget creates. The progress dialog shown here is dismissed only by
        // the RESPONSESUCC, SYSTEMERROR or CONNECT_TIME_OUT messages.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_alarm_layout);
        initWedget();
        initToListener();
        userName = HfApplication.getInstance()
                .getPreference("userName");
        showProDialog();
        getAlarmDevice();
    }

    private void initToListener() {
        alarmBack.setOnClickListener(this);

    }

    private void initWedget() {
        // onCreate runs on the main thread, so Looper.myLooper() is the main looper. Messages
        // posted from worker threads or network callbacks are therefore handled on the UI thread.
        handler = new MyHandler(Looper.myLooper());
        getTimePop = getSettingTimePop();

    }

    @SuppressWarnings("deprecation")
    private PopupWindow getSettingTimePop() {
        // Inflates the full-screen time popup and wires its close icon; the caller stores the
        // result in getTimePop.
        View view = LayoutInflater.from(SettingAlarmActivity.this).inflate(
                R.layout.alarmn_time_layout, null);
        closePop = (ImageView) view.findViewById(R.id.closetimePop);
        closePop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getTimePop is assigned only after this method returns, but the listener reads it
                // only on a click, and by then the field is set.
                if (getTimePop.isShowing()) {
                    getTimePop.dismiss();
                }
            }
        });
        PopupWindow pop = new PopupWindow(view,
                ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.FILL_PARENT);
        // With outside touches off, the popup closes only through the close icon or the back key.
        pop.setOutsideTouchable(false);
        return pop;
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open popup and only leaves the screen when no popup is showing.
        if (getTimePop.isShowing()) {
            getTimePop.dismiss();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * 获取可设置报警的设备列表
     */
    private void getAlarmDevice() {
        // The only request parameter is the session id held in application business data.
        Map<String, String> params = new HashMap<String, String>();
        params.put("session_id", (String) HfApplication.getInstance()
                .getBusinessDate("sessionId"));
        // getPost takes the path, the parameter map and the stored login password. Its callback
        // reports either the raw reply text or an error code.
        HttpInterfaceFactory.getPost("service/service/getdeviceinfo?", params,
                (String) HfApplication.getInstance()
                        .getBusinessDate("loginPwd"),
                new HttpInterfaceFactory.postCallBack() {
                    @Override
                    public void responseSuccess(String content) {
                        try {
                            JSONObject jobject = new JSONObject(content);
                            int code = jobject.getInt("code");
                            // Only code 0 is parsed. Any other code posts SYSTEMERROR with no rows
                            // added.
                            if (code == 0) {
                                JSONArray array = jobject.getJSONArray("data");
                                JSONObject jo;
                                for (int i = 0; i < array.length(); i++) {
                                    DeviceInfo info = new DeviceInfo();
                                    jo = array.getJSONObject(i);
                                    info.setDeviceId(jo
                                            .getString("device_id"));
                                    info.setDeviceIp(jo
                                            .getString("device_ip"));
                                    info.setDeviceMAC(jo
                                            .getString("device_mac"));
                                    info.setDeviceModle(jo
                                            .getString("device_modle"));
                                    info.setDeviceName(jo
                                            .getString("device_name"));
                                    info.setDeviceNumber(jo
                                            .getString("device_number"));
                                    info.setDeviceSSID(jo
                                            .getString("device_ssid"));
                                    info.setDeviceVersion(jo
                                            .getString("device_firmware_ver"));
                                    info.setIfOnline(jo
                                            .getString("device_status"));
                                    // share_num arrives as a string. A non-numeric value makes
                                    // parseInt throw, which the catch below turns into
                                    // SYSTEMERROR; rows added before that row stay in mineDevice.
                                    info.setSharedNum(Integer.parseInt(jo
                                            .getString("share_num")));
                                    info.setIsLive(jo
                                            .getString("islive"));
                                    info.setDeviceOrder(jo
                                            .getString("user_device_ref"));
                                    info.setDeviceImg(jo
                                            .getString("device_img"));
                                    //1:开 0:关
                                    info.setIsopen_alarm(jo.getString("isopen_alarm"));
                                    //该设备的最新版本
                                    info.setLatestVersion(jo.getString("hard_version"));
                                    // Rows whose user_device_ref is "1" are left out. For refs
                                    // "0", "1" and "2" in that order, mineDevice gains two
                                    // devices, the first and the third.
                                    if (!info.getDeviceOrder().equals("1")) {
                                        mineDevice.add(info);
                                    }
                                }
                                // Posted after the loop, so the handler binds the adapter only
                                // once the whole array has been added.
                                Message m = new Message();
                                m.what = Consts.RESPONSESUCC;
                                handler.sendMessage(m);
                            } else {
                                Message m = new Message();
                                m.what = Consts.SYSTEMERROR;
                                handler.sendMessage(m);
                            }
                        } catch (Exception e) {
                            // Catches a missing key or a malformed reply, as well as number
                            // parsing errors, and reports all of them as SYSTEMERROR.
                            e.printStackTrace();
                            Message m = new Message();
                            m.what = Consts.SYSTEMERROR;
                            handler.sendMessage(m);
                        }
                    }

                    @Override
                    public void responseError(int resultCode) {
                        // The result code is ignored; every transport error is shown as a timeout.
                        Message m = new Message();
                        m.what = Consts.CONNECT_TIME_OUT;
                        handler.sendMessage(m);
                    }
                });

    }

    /**
     * Row adapter that shows each device's name and alarm state and starts the open or stop flow
     * for that row.
     */
    class MyAdapter extends BaseAdapter {
        private List<DeviceInfo> devices = new ArrayList<DeviceInfo>();

        private MyAdapter(List<DeviceInfo> infos) {
            // Keeps the caller's list by reference, so mineDevice.clear() in the handler empties
            // the rows once notifyDataSetChanged runs.
            this.devices = infos;

        }

        @Override
        public int getCount() {
            return devices.size();
        }

        @Override
        public Object getItem(int position) {
            return devices.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position serves as the id, since devices carry no numeric key here.
            return position;
        }

        @Override
        public View getView(final int position, View convertView,
                            ViewGroup parent) {
            ViewHolder holder;
            // A new row is inflated only when no recycled view is offered. The holder saved as the
            // tag avoids repeated findViewById calls on reuse.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(SettingAlarmActivity.this)
                        .inflate(R.layout.setting_alarm_adapter, null);
                holder.alarmLin = (LinearLayout) convertView
                        .findViewById(R.id.alarmLin);
                holder.noalarmLin = (LinearLayout) convertView
                        .findViewById(R.id.noAlarm);
                holder.dName = (TextView) convertView
                        .findViewById(R.id.devName);
                holder.alarmTime = (TextView) convertView
                        .findViewById(R.id.alarmTime);
                holder.stopAlarm = (LinearLayout) convertView.findViewById(R.id.stopAlarm);
                holder.openAlarm = (TextView) convertView.findViewById(R.id.openAlarm);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Only the string "1" counts as open and shows alarmLin. Any other value, such as "0",
            // shows noalarmLin instead.
            if (devices.get(position).getIsopen_alarm().equals("1")) {
                //已开启
                holder.alarmTime.setText(getStringResouce(R.string.keephouse));
                holder.noalarmLin.setVisibility(View.GONE);
                holder.alarmLin.setVisibility(View.VISIBLE);
            } else {
                //未开启
                holder.alarmTime.setText(getStringResouce(R.string.set_alarm_not_open));
                holder.noalarmLin.setVisibility(View.VISIBLE);
                holder.alarmLin.setVisibility(View.GONE);
            }
            // The listeners are set again on every call, so a recycled row always acts on the
            // device at its current position, not on the one it showed before.
            holder.openAlarm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openDeviceAlarm(devices.get(position));
                }

            });

            holder.stopAlarm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showStopAlert(devices.get(position));
                }
            });
            holder.dName.setText(devices.get(position).getDeviceName());
            return convertView;
        }

        //开启设备报警，并同步到服务器
        protected void openDeviceAlarm(final DeviceInfo deviceInfo) {
            // The progress dialog stays up until a result message arrives. The native call and the
            // server sync both run on a new thread.
            showProDialog();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    String jsonParam = HfApplication.getInstance().buildJson("alarmOn", true);
                    // Sets the alarm on the device first; the server is updated only after this
                    // call returns.
                    String result = PlatFormMediaPlayer.JniSetDevParamSetting(deviceInfo.getDeviceId(), channelId, jsonParam, userName);
                    System.out.println("~~~open result~~~" + result);
                    // A non-null, non-empty result counts as device success. Null or empty posts
                    // OPENFAILURE without contacting the server.
                    if (null != result && !result.equals("")) {
                        //同步服务器
                        Map<String, String> params = new HashMap<String, String>();
                        params.put("device_id", deviceInfo.getDeviceId());
                        params.put("session_id",
                                (String) HfApplication.getInstance()
                                        .getBusinessDate("sessionId"));
                        // "1" records the alarm as open on the server, matching the value getView
                        // tests.
                        params.put("isopen_alarm", "1");
                        HttpInterfaceFactory.getPost("service/service/setdevice?", params,
                                (String) HfApplication.getInstance()
                                        .getBusinessDate("loginPwd"), new HttpInterfaceFactory.postCallBack() {
                                    @Override
                                    public void responseSuccess(String content) {
                                        try {

                                            JSONObject object = new JSONObject(content);
                                            int code = object.getInt("code");
                                            // Only server code 0 leads to OPENSUCCESS. A
                                            // server-side failure still reports OPENFAILURE even
                                            // though the device call has already succeeded.
                                            if (code == 0) {
                                                Message m = new Message();
                                                m.what = OPENSUCCESS;
                                                handler.sendMessage(m);

                                            } else {
                                                Message m = new Message();
                                                m.what = OPENFAILURE;
                                                handler.sendMessage(m);
                                            }
                                        } catch (Exception e) {
                                            Message m = new Message();
                                            m.what = OPENFAILURE;
                                            handler.sendMessage(m);
                                            e.printStackTrace();
                                        }
                                    }

                                    @Override
                                    public void responseError(int resultCode) {
                                        Message m = new Message();
                                        m.what = OPENFAILURE;
                                        handler.sendMessage(m);
                                    }
                                });

                    } else {
                        // Device call failed, so the server record is left unchanged.
                        Message m = new Message();
                        m.what = OPENFAILURE;
                        handler.sendMessage(m);
                    }
                }
            }).start();
        }

        protected void showStopAlert(final DeviceInfo dInfo) {
            // Stopping asks for confirmation first. Opening, by contrast, calls openDeviceAlarm
            // directly.
            AlertDialog.Builder build = new AlertDialog.Builder(SettingAlarmActivity.this);
            build.setTitle(getStringResouce(R.string.set_alarm_close_title));
            build.setMessage(getStringResouce(R.string.set_alarm_close_message));
            build.setPositiveButton(getStringResouce(R.string.positive), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The dialog is dismissed before stopAlarm so it does not stay behind the
                    // progress dialog.
                    dialog.dismiss();
                    stopAlarm(dInfo);
                }
            });
            build.setNegativeButton(getStringResouce(R.string.cancle), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            build.show();
        }

        protected void stopAlarm(final DeviceInfo dInfo) {
            // Mirrors openDeviceAlarm, with false sent to the device and "0" to the server.
            // Results arrive as CLOSESUCCESS or CLOSEFAILURE.
            showProDialog();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    String jsonParam = HfApplication.getInstance().buildJson("alarmOn", false);
                    String result = PlatFormMediaPlayer.JniSetDevParamSetting(dInfo.getDeviceId(), channelId, jsonParam, userName);
                    // As on the open path, a null or empty result is a device failure and the server
                    // is not touched.
                    if (null == result || result.equals("")) {
                        Message m = new Message();
                        m.what = CLOSEFAILURE;
                        handler.sendMessage(m);
                        return;
                    }
                    //同步服务器
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("device_id", dInfo.getDeviceId());
                    params.put("session_id",
                            (String) HfApplication.getInstance()
                                    .getBusinessDate("sessionId"));
                    // "0" records the alarm as closed, which getView shows with the not-open text.
                    params.put("isopen_alarm", "0");
                    HttpInterfaceFactory.getPost("service/service/setdevice?", params,
                            (String) HfApplication.getInstance()
                                    .getBusinessDate("loginPwd"), new HttpInterfaceFactory.postCallBack() {
                                @Override
                                public void responseSuccess(String content) {
                                    try {
                                        JSONObject object = new JSONObject(content);
                                        int code = object.getInt("code");
                                        // Only code 0 counts as closed. A server-side failure is
                                        // reported even though the device call has already
                                        // succeeded.
                                        if (code == 0) {
                                            Message m = new Message();
                                            m.what = CLOSESUCCESS;
                                            handler.sendMessage(m);
                                        } else {
                                            Message m = new Message();
                                            m.what = CLOSEFAILURE;
                                            handler.sendMessage(m);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        Message m = new Message();
                                        m.what = CLOSEFAILURE;
                                        handler.sendMessage(m);
                                    }
                                }

                                @Override
                                public void responseError(int resultCode) {
                                    Message m = new Message();
                                    m.what = CLOSEFAILURE;
                                    handler.sendMessage(m);
                                }
                            });
                }
            }).start();
        }

        /**
         * Cached row views. alarmLin and noalarmLin are toggled by alarm state, and openAlarm and
         * stopAlarm start the two flows.
         */
        class ViewHolder {
            LinearLayout alarmLin, noalarmLin;
            TextView dName, alarmTime, openAlarm;
            LinearLayout stopAlarm;
        }

    }

    /**
     * Runs on the main looper and is the only place where list views are changed, toasts are shown
     * or the progress dialog is dismissed.
     */
    class MyHandler extends Handler {

        private MyHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // The progress dialog is not dismissed here. It stays up through the reload
                // started below and closes on that reload's RESPONSESUCC, SYSTEMERROR or timeout
                // message.
                case OPENSUCCESS:
                    // The list must be cleared before reloading, because responseSuccess appends
                    // to mineDevice; without this every device would appear twice. The adapter
                    // shows mineDevice, so it is told at once.
                    mineDevice.clear();
                    ToastUtils.showToast(SettingAlarmActivity.this, getStringResouce(R.string.set_alarm_open_succ), Toast.LENGTH_SHORT);
                    mineDevice.clear();
                    // adapter is non-null here, because the open control exists only in rows that
                    // the adapter built.
                    adapter.notifyDataSetChanged();
                    // Reloads from the server so the rows show the stored alarm state, rather than
                    // editing the changed row in place.
                    getAlarmDevice();
                    //通知主页刷新
                    HfApplication.getInstance().saveBusinessDate("alarmRefresh", true);
                    System.out.println("alarm true 1111111111111111111111");
                    break;
                case OPENFAILURE:
                    // Device or server failure: the list stays as it was, and only the dialog is
                    // closed.
                    dismissDialog();
                    ToastUtils.showToast(SettingAlarmActivity.this, getStringResouce(R.string.set_alarm_open_failue), Toast.LENGTH_SHORT);
                    break;
                case Consts.CONNECT_TIME_OUT: // 请求超时

                    dismissDialog();
                    // Used only by load requests, whose responseError always maps here.
                    ToastUtils.showToast(SettingAlarmActivity.this, getStringResouce(R.string.step_set_bind_timeout),
                            Toast.LENGTH_SHORT);

                    break;
                case Consts.SYSTEMERROR: // 系统异常

                    // A failed or unparsable load leaves the list unbound, or showing the previous
                    // adapter's rows.
                    dismissDialog();
                    ToastUtils.showToast(SettingAlarmActivity.this, getStringResouce(R.string.loading_system_error),
                            Toast.LENGTH_SHORT);

                    break;
                case Consts.RESPONSESUCC:
                    dismissDialog();
                    // A new adapter is built over the same mineDevice list on every load and
                    // replaces the previous one.
                    adapter = new MyAdapter(mineDevice);
                    alarmList.setAdapter(adapter);
                    break;
                case CLOSEFAILURE:
                    dismissDialog();
                    ToastUtils.showToast(SettingAlarmActivity.this, getStringResouce(R.string.set_alarm_close_failure), Toast.LENGTH_SHORT);
                    break;
                case CLOSESUCCESS:
                    // Unlike OPENSUCCESS, the dialog is dismissed before the reload, so the reload
                    // runs without a progress dialog.
                    dismissDialog();
                    ToastUtils.showToast(SettingAlarmActivity.this, getStringResouce(R.string.set_alarm_close_success), Toast.LENGTH_SHORT);

                    mineDevice.clear();
                    adapter.notifyDataSetChanged();
                    getAlarmDevice();

                    // Sets the same business flag as the open path, so either change marks the
                    // alarm state for refresh elsewhere.
                    HfApplication.getInstance().saveBusinessDate("alarmRefresh", true);
                    System.out.println("alarm true 222222222222222222222");
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Resolves a string resource id against this activity's resources.
     */
    private String getStringResouce(int id) {
        return getResources().getString(id);
    }

    @Override
    public void onClick(View v) {
        // Only the back icon is registered with this listener, and it closes the screen.
        switch (v.getId()) {
            case R.id.setAlarmBack:
                finish();
                break;

            default:
                break;
        }
    }


}

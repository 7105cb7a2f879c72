/*
 * Polls a server for push messages on a background thread, sleeping 1.5 seconds between rounds,
 * for as long as the business flag "runningService" is true. Each round posts the session id,
 * alive number and device id. A response with code 0 and a non-empty data array becomes a list of
 * chat entities, which is saved under "messageInfo" and announced with a "com.pellarel.message"
 * broadcast. onStartCommand starts a new thread only when no earlier one is still alive.
 */
package com.pellarel.rain.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.telephony.TelephonyManager;

import com.pellarel.chatmsg.ChatMsgEntity;
import com.pellarel.rain.base.HfApplication;
import com.pellarel.rain.factory.HttpInterfaceFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 定时获取推送消息的服务
 */
public class MessageService extends Service
{
    /**
     * Holds the most recently started polling thread, so later start commands can check whether it
     * is still alive.
     */
    private MessageThread messageThread = null;
    @Override
    public IBinder onBind(Intent intent)
    {
        
        return null;
        
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        
        System.out.println("~~~~~service onStartCommand");
        // A start command while the polling thread still runs starts no second one.
        if(messageThread==null||!messageThread.isAlive()){
            messageThread=new MessageThread();
            messageThread.start();
        }
        return super.onStartCommand(intent, flags, startId);
    }
    
    class MessageThread  extends Thread{
        @Override
        public void run()
        {
            System.out.println("~~~~~~~~"+HfApplication.getInstance().getBusinessDate("runningService"));
            // The flag is read again on every round, so setting it to false ends the loop after
            // the current sleep. If the flag is missing, unboxing null throws and the thread ends.
            while((Boolean)HfApplication.getInstance().getBusinessDate("runningService"))
            {
                Map<String, String> params = new HashMap<String, String>();
                // These casts need the stored session id and alive number to be strings.
                params.put("session_id", (String) HfApplication.getInstance().getBusinessDate("sessionId"));
                params.put("alive_num", (String) HfApplication.getInstance().getBusinessDate("aliveNum"));
                params.put("device_imie",getDeviceId_2());
                HttpInterfaceFactory.getPost("service/service/getpushmessagetest?", params, "", new HttpInterfaceFactory.postCallBack() {

                    @Override
                    public void responseSuccess(String response) {
                        try {
                            JSONObject jobject = new JSONObject(response);
                            int code = jobject.getInt("code");
                            // Only code 0 is handled. Any other code, and an empty data array,
                            // leave the stored messages and listeners untouched.
                            if (code==0) {
                                JSONArray array = jobject.getJSONArray("data");
                                if (array.length()>0) {
                                    String userId = HfApplication.getInstance().getPreference("userId");
                                    List<ChatMsgEntity> mDataArrays = new ArrayList<ChatMsgEntity>();
                                    for (int i = 0; i < array.length(); i++) {
                                        ChatMsgEntity entity = new ChatMsgEntity();
                                        JSONObject object = array.getJSONObject(i);
                                        entity.setMessage(object.getString("message"));
                                        // Marks a message as the user's own when its user_id
                                        // equals the stored userId. For example, a stored "7" and
                                        // a user_id of "7" give the name "我" and msgType false;
                                        // any other id gets the sender's nickname and true.
                                        if (userId.equals(object.getString("user_id"))) {
                                            entity.setName("我");
                                            entity.setMsgType(false);
                                        } else {
                                            entity.setName(object.getString("nickname"));
                                            entity.setMsgType(true);
                                        }
                                        entity.setDate(object.getString("add_time"));
                                        entity.setUserIcon(object.getString("user_img"));
                                        mDataArrays.add(entity);
                                    }
                                    // The new list replaces the stored one whole. Receivers of
                                    // "com.pellarel.message" read it from "messageInfo".
                                    HfApplication.getInstance().saveBusinessDate("messageInfo", mDataArrays);
                                    System.out.println("有获取到消息");
                                    Intent i = new Intent();  
                                    i.setAction("com.pellarel.message");  
                                    sendBroadcast(i);
                                }
                            }
                        } catch (Exception e) {
                            // Any missing key or malformed JSON drops the whole batch: nothing is
                            // saved or broadcast for that round.
                            e.printStackTrace();
                        }
                    }

                    // Errors are ignored. The next round simply sends the request again.
                    @Override
                    public void responseError(int errorCode) {
                    }
                });
                
                try
                {
                    // A fixed 1.5-second pause follows each request. An interrupt is only logged,
                    // and the loop carries on.
                    Thread.sleep(1500);
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
            }
        }
        
    }
    
    
    
    private String getDeviceId_2() {
        // TelephonyManager.getDeviceId needs the phone-state permission. The value is sent as
        // "device_imie" in each poll.
        TelephonyManager TelephonyMgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return TelephonyMgr.getDeviceId();
    }

}

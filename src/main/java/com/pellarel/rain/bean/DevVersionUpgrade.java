/*
 * Parses one firmware upgrade record from JSON into public fields: version, device type, file URL,
 * tips and time.
 */
package com.pellarel.rain.bean;

import org.json.JSONException;
import org.json.JSONObject;

public class DevVersionUpgrade {

    public String version;// 版本
    public String device_type;// 设备类型
    public String url; // 文件路径
    public String update_tips; // 升级提示详细
    public String add_time;// 升级更新时间

    /**
     * Returns null for null or empty text, or when the JSON fails to parse after printing the
     * error; otherwise it hands the parsed object to the other overload.
     */
    public static DevVersionUpgrade parase(String jsonStr) {
        DevVersionUpgrade upgrade = null;
        if (jsonStr != null && !"".equals(jsonStr)) {
            try {
                JSONObject jsonObject = new JSONObject(jsonStr);
                if (jsonObject != null) {
                    upgrade = parase(jsonObject);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return upgrade;
    }

    /**
     * optString gives "" for a missing key, so a returned object never has null fields.
     */
    public static DevVersionUpgrade parase(JSONObject jsonObj) {
        DevVersionUpgrade d = null;
        if (jsonObj == null) return null;

        d = new DevVersionUpgrade();
        d.device_type = jsonObj.optString("device_type");
        d.version = jsonObj.optString("version");
        d.update_tips = jsonObj.optString("update_tips");
        d.add_time = jsonObj.optString("add_time");
        d.url = jsonObj.optString("url");

        return d;
    }

}

/*
 * Holds what a live-stream listing shows for one device: its status, title, intro, viewer count,
 * owner name, screenshot and follow state. Each field has a plain getter and setter with no
 * checks, so strings stay null and counts stay 0 until set.
 */
package com.pellarel.rain.bean;

public class AliveDeviceInfo {

    //直播状态
    private String aliveStatus; //是否正在直播
    private String deviceImg;
    private String deviceId; //设备MEI
    private String device_alive_title; //标题
    private String device_alive_intro;
    /**
     * Counts default to 0, and the setters take any int, negative values included.
     */
    private int alive_num; //人数
    private String userName; //用户名
    private String deviceUrl; //设备截图url
    private int attentionNum; //关注数量
    /**
     * Also a String flag, so getIsUserAttention returns text or null, not a boolean.
     */
    private String isUserAttention;//是否关注
    public String getIsUserAttention() {
        return isUserAttention;
    }
    public void setIsUserAttention(String isUserAttention) {
        this.isUserAttention = isUserAttention;
    }
    public String getDeviceUrl() {
        return deviceUrl;
    }
    public void setDeviceUrl(String deviceUrl) {
        this.deviceUrl = deviceUrl;
    }
    public String getAliveStatus() {
        return aliveStatus;
    }
    public void setAliveStatus(String aliveStatus) {
        this.aliveStatus = aliveStatus;
    }
    public String getDeviceImg() {
        return deviceImg;
    }
    public void setDeviceImg(String deviceImg) {
        this.deviceImg = deviceImg;
    }
    public String getDeviceId() {
        return deviceId;
    }
    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }
    /**
     * Accessor names copy the snake_case field names, so renaming a field means renaming its
     * getter and setter too.
     */
    public String getDevice_alive_title() {
        return device_alive_title;
    }
    public void setDevice_alive_title(String device_alive_title) {
        this.device_alive_title = device_alive_title;
    }
    public String getDevice_alive_intro() {
        return device_alive_intro;
    }
    public void setDevice_alive_intro(String device_alive_intro) {
        this.device_alive_intro = device_alive_intro;
    }
    public int getAlive_num() {
        return alive_num;
    }
    public void setAlive_num(int alive_num) {
        this.alive_num = alive_num;
    }
    public int getAttentionNum() { return attentionNum; }
    public void setAttentionNum(int attentionNum) { this.attentionNum = attentionNum; }
    public String getUserName() {
        return userName;
    }
    public void setUserName(String userName) {
        this.userName = userName;
    }
}

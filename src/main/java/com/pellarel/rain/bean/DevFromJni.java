/*
 * Carries one device's identity, network details and settings: channel, name, id, SDK and firmware
 * versions, IP, MAC, Wi-Fi name, volume, screen orientation and six on/off switches. Every field
 * has a plain getter and setter with no validation and no other logic, so the object is only as
 * consistent as whoever fills it.
 */
package com.pellarel.rain.bean;

public class DevFromJni {

    private int channel;
    private String devName;
    private String deviceId;
    /**
     * Versions and network details are stored as plain text, with no format check on the IP, MAC
     * or version strings.
     */
    private String devSdkVer;
    private String ip; //IP地址
    private String mac; //MAC地址
    private String firmVersion; //固件版本
    private String wifiName; //WiFi名称
    /**
     * Volume and screen orientation are raw ints with no range check, and an unset value reads as
     * 0, the same as a real 0.
     */
    private int devVolume; //音量
    /**
     * The meaning of each orientation number is not defined here; the value is passed through as
     * received.
     */
    private int screenOration; //屏幕方向

    /**
     * The six switches default to false, so a new object reports everything off and cannot tell an
     * unset switch from one turned off.
     */
    private boolean alarmOn;
    private boolean devStatusLamp;
    private boolean onlineRemind;
    private boolean offlineRemind;
    private boolean userConnRemind;
    private boolean systemUpdateRemind;

    public int getScreenOration() {
        return screenOration;
    }
    public void setScreenOration(int screenOration) {
        this.screenOration = screenOration;
    }

    public int getChannel() {
        return channel;
    }
    public void setChannel(int channel) {
        this.channel = channel;
    }

    public String getDevName() {
        return devName;
    }
    public void setDevName(String devName) {
        this.devName = devName;
    }

    public boolean isOnlineRemind() {
        return onlineRemind;
    }
    public void setOnlineRemind(boolean onlineRemind) {
        this.onlineRemind = onlineRemind;
    }

    public boolean isOfflineRemind() {
        return offlineRemind;
    }
    public void setOfflineRemind(boolean offlineRemind) {
        this.offlineRemind = offlineRemind;
    }

    public boolean isUserConnRemind() {
        return userConnRemind;
    }
    public void setUserConnRemind(boolean userConnRemind) {
        this.userConnRemind = userConnRemind;
    }

    public boolean isSystemUpdateRemind() {
        return systemUpdateRemind;
    }
    public void setSystemUpdateRemind(boolean systemUpdateRemind) {
        this.systemUpdateRemind = systemUpdateRemind;
    }

    public boolean isDevStatusLamp() {
        return devStatusLamp;
    }
    public void setDevStatusLamp(boolean devStatusLamp) {
        this.devStatusLamp = devStatusLamp;
    }

    public int getDevVolume() {
        return devVolume;
    }
    public void setDevVolume(int devVolume) {
        this.devVolume = devVolume;
    }


    /**
     * SDK and firmware versions are separate fields, and setting one leaves the other unchanged.
     */
    public String getDevSdkVer() {
        return devSdkVer;
    }

    public void setDevSdkVer(String devSdkVer) {
        this.devSdkVer = devSdkVer;
    }

    public String getFirmVersion() {
        return firmVersion;
    }

    public void setFirmVersion(String firmVersion) {
        this.firmVersion = firmVersion;
    }

    public String getWifiName() {
        return wifiName;
    }

    public void setWifiName(String wifiName) {
        this.wifiName = wifiName;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public boolean isAlarmOn() {
        return alarmOn;
    }

    public void setAlarmOn(boolean alarmOn) {
        this.alarmOn = alarmOn;
    }

}

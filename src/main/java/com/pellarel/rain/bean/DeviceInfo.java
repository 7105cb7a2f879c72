/*
 * Describes one device in the user's list: number, network address and port, MAC, id, name, online
 * state, model, SSID, picture, current and latest version, order, live and alarm flags. It also
 * keeps sharing details such as share count, owner and shared IP. It holds data only, each field
 * with a matching getter and setter and no checks, so strings are null and port and sharedNum are
 * 0 until set.
 */
package com.pellarel.rain.bean;

public class DeviceInfo {
    private String deviceNumber;//设备号

    private String deviceIp;//设备IP地址
    /**
     * Stored apart from deviceIp with no range check; an unset port reads as 0.
     */
    private int port; //端口
    private String deviceMAC; //mac地址
    private String deviceId; //mei
    private String deviceName; //设备名称
    /**
     * Online, live and alarm states are Strings, not booleans, and their allowed values are not
     * fixed here.
     */
    private String ifOnline;//在线状态
    private String deviceModle;//设备型号
    private String deviceSSID;
    private String deviceImg;//设备头像
    private String deviceVersion;//设备版本
    /**
     * Both versions are plain text, and nothing here compares them, so deciding whether an upgrade
     * is due is left to the caller.
     */
    private String latestVersion;//最新版本
    /**
     * Being a String, the order sorts as text if used directly: "10" comes before "9", so numeric
     * ordering needs parsing first.
     */
    private String deviceOrder;//设备排序
    private String isLive; //是否支持直播
    private String isopen_alarm; //是否开启推送

    private String url;


    private int sharedNum; //分享数量
    /**
     * A primitive boolean, so it starts false and cannot be null.
     */
    private boolean deBindStatus; //解绑状态
    private String deviceOwner; //发送人名称
    /**
     * Kept apart from deviceIp; setting one does not change the other.
     */
    private String share_device_ip; //共享设备IP
    /**
     * The snake_case names here and elsewhere are copied into the accessor names, such as
     * getUser_id.
     */
    private String user_id;
    public String getLatestVersion() {
        return latestVersion;
    }
    public void setLatestVersion(String latestVersion) {
        this.latestVersion = latestVersion;
    }

    public String getShare_device_ip() {
        return share_device_ip;
    }
    public void setShare_device_ip(String share_device_ip) {
        this.share_device_ip = share_device_ip;
    }
    public String getDeviceOwner() {
        return deviceOwner;
    }
    public void setDeviceOwner(String deviceOwner) {
        this.deviceOwner = deviceOwner;
    }
    public boolean isDeBindStatus() {
        return deBindStatus;
    }
    public void setDeBindStatus(boolean deBindStatus) {
        this.deBindStatus = deBindStatus;
    }
    public String getUser_id() {
        return user_id;
    }
    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }
    public String getUrl() {
        return url;
    }
    public void setUrl(String url) {
        this.url = url;
    }
    public String getIsopen_alarm() {
        return isopen_alarm;
    }
    public void setIsopen_alarm(String isopen_alarm) {
        this.isopen_alarm = isopen_alarm;
    }
    public String getDeviceImg() {
        return deviceImg;
    }
    public void setDeviceImg(String deviceImg) {
        this.deviceImg = deviceImg;
    }
    public String getDeviceOrder() {
        return deviceOrder;
    }
    public void setDeviceOrder(String deviceOrder) {
        this.deviceOrder = deviceOrder;
    }

    public String getIsLive() {
        return isLive;
    }
    public void setIsLive(String isLive) {
        this.isLive = isLive;
    }

    public int getPort() {
        return port;
    }
    public void setPort(int port) {
        this.port = port;
    }

    public String getDeviceVersion() {
        return deviceVersion;
    }
    public void setDeviceVersion(String deviceVersion) {
        this.deviceVersion = deviceVersion;
    }

    public String getDeviceModle() {
        return deviceModle;
    }
    public void setDeviceModle(String deviceModle) {
        this.deviceModle = deviceModle;
    }
    public String getDeviceSSID() {
        return deviceSSID;
    }
    public void setDeviceSSID(String deviceSSID) {
        this.deviceSSID = deviceSSID;
    }
    public String getDeviceNumber() {
        return deviceNumber;
    }
    public void setDeviceNumber(String deviceNumber) {
        this.deviceNumber = deviceNumber;
    }
    public String getDeviceIp() {
        return deviceIp;
    }
    public void setDeviceIp(String deviceIp) {
        this.deviceIp = deviceIp;
    }
    public String getDeviceMAC() {
        return deviceMAC;
    }
    public void setDeviceMAC(String deviceMAC) {
        this.deviceMAC = deviceMAC;
    }
    public String getDeviceId() { return deviceId; }
    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }
    public String getDeviceName() {
        return deviceName;
    }
    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }
    public String getIfOnline() {
        return ifOnline;
    }
    public void setIfOnline(String ifOnline) {
        this.ifOnline = ifOnline;
    }
    public int getSharedNum() {
        return sharedNum;
    }
    public void setSharedNum(int sharedNum) {
        this.sharedNum = sharedNum;
    }
}

/*
 * Holds one shared user's icon, name, remark and id together with the deviceId of the shared
 * camera, as five Strings with plain accessors. All start null and the setters store any value, so
 * the same user shared on two cameras needs two instances.
 */
package com.pellarel.rain.bean;

/**
 * A user a camera is shared with.
 */
public class SharedUserInfo {

	private String iconUrl;
	private String userName;
	private String userRemark;
	private String userId;
	private String deviceId;

	public String getIconUrl() {
		return iconUrl;
	}

	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getUserRemark() {
		return userRemark;
	}

	public void setUserRemark(String userRemark) {
		this.userRemark = userRemark;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}
}

/*
 * Plain holder of six fields with getters and setters and no checks. Every String starts null and
 * files starts 0 until a setter runs, so code reading a fresh instance must allow for both.
 */
package com.pellarel.rain.bean;

/**
 * The alarms of one camera on one day.
 */
public class AlarmDataBean {

	private String alarmType;
	private String deviceId;
	private String data;
	private String latestTime;
	/**
	 * The only int field; setFiles stores any value, negatives included.
	 */
	private int files;
	private String latestFilePath;

	public String getAlarmType() {
		return alarmType;
	}

	public void setAlarmType(String alarmType) {
		this.alarmType = alarmType;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}

	public String getLatestTime() {
		return latestTime;
	}

	public void setLatestTime(String latestTime) {
		this.latestTime = latestTime;
	}

	public int getFiles() {
		return files;
	}

	public void setFiles(int files) {
		this.files = files;
	}

	public String getLatestFilePath() {
		return latestFilePath;
	}

	public void setLatestFilePath(String latestFilePath) {
		this.latestFilePath = latestFilePath;
	}
}

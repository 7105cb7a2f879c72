/*
 * Mutable holder of six String fields, each with a getter and setter that store the value as
 * given, null included. Nothing checks or links the fields, so a new instance has all six null.
 */
package com.pellarel.rain.bean;

/**
 * One alarm event with its picture.
 */
public class AlarmDetail {

	private String alarmImg;
	private String datas;
	private String deviceId;
	private String eventType;
	private String times;
	/**
	 * Kept as a String like the other fields, so ids are compared with equals, not ==.
	 */
	private String id;

	public String getAlarmImg() {
		return alarmImg;
	}

	public void setAlarmImg(String alarmImg) {
		this.alarmImg = alarmImg;
	}

	public String getDatas() {
		return datas;
	}

	public void setDatas(String datas) {
		this.datas = datas;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public String getEventType() {
		return eventType;
	}

	public void setEventType(String eventType) {
		this.eventType = eventType;
	}

	public String getTimes() {
		return times;
	}

	public void setTimes(String times) {
		this.times = times;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}
}

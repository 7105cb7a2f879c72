/*
 * Describes one recorded segment with start and end times, total length, frame rate, sample rate
 * and audio and video encoding codes, and builds a list of these segments from a JSON array.
 */
package com.pellarel.rain.bean;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class RecordTimeBean {
	/**
	 * Start and end are longs while totalTime is an int; the units are whatever the JSON supplies.
	 */
	private long startTime;
	private long endTime;
	private int totalTime;//总时长
	private int frameRate;//帧率
	private int videoEncodeType;//视频编码
	private int sampleRate;//采样率
	private int AudioEncodeType;//音频编码

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public long getEndTime() {
		return endTime;
	}

	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}

	public int getTotalTime() {
		return totalTime;
	}

	public void setTotalTime(int totalTime) {
		this.totalTime = totalTime;
	}

	public int getFrameRate() {
		return frameRate;
	}

	public void setFrameRate(int frameRate) {
		this.frameRate = frameRate;
	}

	public int getVideoEncodeType() {
		return videoEncodeType;
	}

	public void setVideoEncodeType(int videoEncodeType) {
		this.videoEncodeType = videoEncodeType;
	}

	public int getSampleRate() {
		return sampleRate;
	}

	public void setSampleRate(int sampleRate) {
		this.sampleRate = sampleRate;
	}

	public int getAudioEncodeType() {
		return AudioEncodeType;
	}

	public void setAudioEncodeType(int audioEncodeType) {
		AudioEncodeType = audioEncodeType;
	}

	/**
	 * Reads each array element into a bean and requires all seven capitalized, case-sensitive
	 * keys. Any failure is printed and swallowed, and the list keeps only the elements read before
	 * it: for three elements where the second lacks "FrameRate", the list holds just the first.
	 * The list is never null, and bad input leaves it empty.
	 */
	public static List<RecordTimeBean> SyncRecordTime(String jsonString) {
		List<RecordTimeBean> recordTimes = new ArrayList<>();
		try {
			JSONArray jsonArray = new JSONArray(jsonString);
			for (int i = 0; i < jsonArray.length(); i++) {
				RecordTimeBean recordTime = new RecordTimeBean();
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				recordTime.setAudioEncodeType(jsonObject.getInt("AudioEncodeType"));
				recordTime.setEndTime(jsonObject.getLong("EndTime"));
				recordTime.setFrameRate(jsonObject.getInt("FrameRate"));
				recordTime.setSampleRate(jsonObject.getInt("SampleRate"));
				recordTime.setStartTime(jsonObject.getLong("StartTime"));
				recordTime.setTotalTime(jsonObject.getInt("TotalTime"));
				recordTime.setVideoEncodeType(jsonObject.getInt("VideoEncodeType"));
				recordTimes.add(recordTime);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return  recordTimes;
	}
}

/*
 * Four String fields with plain accessors, all null until set. fileName and filePath are stored
 * separately, so nothing keeps the name equal to the last part of the path.
 */
package com.pellarel.rain.bean;

/**
 * One picture or video file under /raindrops/ on the phone.
 */
public class PhoneFileInfo {

	private String time;
	private String data;
	private String fileName;
	private String filePath;

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}
}

/*
 * Two String fields, versionName and apkUrl, with plain accessors; both are null until set and are
 * stored as given, with no format check.
 */
package com.pellarel.rain.bean;

/**
 * The app version offered by the server (service/login/apkversion).
 */
public class AppVersion {

	private String versionName;
	private String apkUrl;

	public String getVersionName() {
		return versionName;
	}

	public void setVersionName(String versionName) {
		this.versionName = versionName;
	}

	public String getApkUrl() {
		return apkUrl;
	}

	public void setApkUrl(String apkUrl) {
		this.apkUrl = apkUrl;
	}
}

/*
 * Four String fields for nickname, user name, icon and registration day, with getters and setters
 * that store what they are given. All start null, and registerDay is kept as text, so no date
 * parsing happens here.
 */
package com.pellarel.rain.bean;

/**
 * Account details of the logged-in user, kept in business data as "userInfo".
 */
public class UserInfo {

	private String nickName;
	private String userName;
	private String userIcon;
	private String registerDay;

	public String getNickName() {
		return nickName;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getUserIcon() {
		return userIcon;
	}

	public void setUserIcon(String userIcon) {
		this.userIcon = userIcon;
	}

	public String getRegisterDay() {
		return registerDay;
	}

	public void setRegisterDay(String registerDay) {
		this.registerDay = registerDay;
	}
}

package com.pellarel.chatmsg;

/**
 * One message of a live stream's chat.
 */
public class ChatMsgEntity {
	private String name;
	private String date;
	private String message;
	private String userIcon;
	/** true: a message of someone else (left bubble); false: one's own (right bubble). */
	private boolean msgType = true;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getUserIcon() {
		return userIcon;
	}

	public void setUserIcon(String userIcon) {
		this.userIcon = userIcon;
	}

	public boolean getMsgType() {
		return msgType;
	}

	public void setMsgType(boolean msgType) {
		this.msgType = msgType;
	}
}

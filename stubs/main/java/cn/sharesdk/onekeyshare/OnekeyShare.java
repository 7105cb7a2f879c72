/*
 * Stand-in for ShareSDK's cn.sharesdk.onekeyshare.OnekeyShare (one-click sharing): show hands the
 * title, text, image and link to Android's share chooser (ACTION_SEND). Platform, theme, dialog
 * mode and the SSO/QQ switches only matter to ShareSDK's own panel; they are kept.
 */
package cn.sharesdk.onekeyshare;

import java.io.File;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class OnekeyShare {
	private String title;
	private String titleUrl;
	private String text;
	private String imagePath;
	private String imageUrl;
	private String site;
	private String siteUrl;
	private String platform;
	private OnekeyShareTheme theme;
	private boolean silent;
	private boolean dialogMode;
	private boolean disableSSO;
	private boolean qqAuthSupport = true;

	public void setSilent(boolean silent) {
		this.silent = silent;
	}

	public void setPlatform(String platform) {
		this.platform = platform;
	}

	public void setTheme(OnekeyShareTheme theme) {
		this.theme = theme;
	}

	public void setDialogMode() {
		dialogMode = true;
	}

	public void disableSSOWhenAuthorize() {
		disableSSO = true;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setTitleUrl(String titleUrl) {
		this.titleUrl = titleUrl;
	}

	public void setText(String text) {
		this.text = text;
	}

	public void setImagePath(String imagePath) {
		this.imagePath = imagePath;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public void setSite(String site) {
		this.site = site;
	}

	public void setSiteUrl(String siteUrl) {
		this.siteUrl = siteUrl;
	}

	public void setShareFromQQAuthSupport(boolean support) {
		qqAuthSupport = support;
	}

	/**
	 * Where ShareSDK shows its own platform panel, this stub only starts Android's chooser. The
	 * link is appended to the text, and an imageUrl is sent as text instead of an image. Platform,
	 * silent, site and theme are ignored.
	 */
	public void show(Context context) {
		Intent send = new Intent(Intent.ACTION_SEND);
		StringBuilder body = new StringBuilder(text == null ? "" : text);
		String link = titleUrl != null ? titleUrl : siteUrl;
		if (link != null) {
			body.append(body.length() > 0 ? "\n" : "").append(link);
		}
		if (imagePath != null) {
			send.setType("image/*");
			send.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(imagePath)));
		} else {
			send.setType("text/plain");
			if (imageUrl != null && !imageUrl.equals(link)) {
				body.append("\n").append(imageUrl);
			}
		}
		if (title != null) {
			send.putExtra(Intent.EXTRA_SUBJECT, title);
		}
		send.putExtra(Intent.EXTRA_TEXT, body.toString());
		Intent chooser = Intent.createChooser(send, title);
		if (!(context instanceof Activity)) {
			chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(chooser);
	}
}

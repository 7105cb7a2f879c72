package com.pellarel.rain.util;

import java.security.MessageDigest;

public class MD5Util {

	/** The MD5 digest of the text's UTF-8 bytes as 32 lowercase hex characters. */
	public static String getMD5Encoding(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}

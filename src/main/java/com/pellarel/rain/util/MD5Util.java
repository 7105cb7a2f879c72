package com.pellarel.rain.util;

import java.security.MessageDigest;

/**
 * MD5 digests as sent to the server (passwords) and used as keys.
 */
public class MD5Util {

	/**
	 * The MD5 of the UTF-8 bytes of str as 32 lowercase hex digits; "" for null (no password held).
	 */
	public static String getMD5Encoding(String str) {
		if (str == null)
			return "";
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}

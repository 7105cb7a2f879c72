package com.pellarel.rain.util;

public class StringUtils {

	/** str without spaces, tabs, carriage returns and line feeds. */
	public static String replaceBlank(String str) {
		return str.replaceAll("[ \t\r\n]", "");
	}
}

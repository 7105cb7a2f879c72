package com.pellarel.rain.util;

import java.io.File;

public class FileUtil {

	/**
	 * The folder at path (callers give a path under external storage), made with its parents if missing.
	 */
	public static File getDir(String path) {
		File dir = new File(path);
		if (!dir.exists())
			dir.mkdirs();
		return dir;
	}
}

/*
 * Finds the directory holding this code's jar or classes directory, and opens resources from the
 * classpath first, then from that directory.
 */
package com.pellevel.net.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class ResourceUtils {

	/**
	 * jar包(或classes目录)所在目录, 以分隔符结尾
	 */
	public static final String JAR_DIR = getJarDir();

	private static String getJarDir() {
		try {
			File file = new File(ResourceUtils.class.getProtectionDomain().getCodeSource().getLocation().toURI());
			// A jar location is a file, so its parent directory is used; a classes directory is
			// used as it is.
			if (file.isFile()) {
				file = file.getParentFile();
			}
			return file.getAbsolutePath() + File.separator;
		} catch (Exception e) {
			// On failure JAR_DIR is empty, so the fallback resolves the path against the working
			// directory.
			return "";
		}
	}

	/**
	 * 先从classpath取, 没有再取 JAR_DIR 下的文件; 都没有返回 null
	 */
	public static InputStream getRelativeResourceStream(String path) {
		// The path is relative with no leading slash, which is what a ClassLoader lookup expects.
		InputStream in = ResourceUtils.class.getClassLoader().getResourceAsStream(path);
		if (in == null) {
			try {
				in = new FileInputStream(JAR_DIR + path);
			} catch (IOException e) {
				return null;
			}
		}
		return in;
	}
}

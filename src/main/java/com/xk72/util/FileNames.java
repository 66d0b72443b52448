package com.xk72.util;

/**
 * File name helpers for paths that may use either '/' or '\' as the separator.
 */
public class FileNames {

	/**
	 * The last segment of a path, after its last '/' or '\'.
	 */
	public static String fileNameOf(String path) {
		int c = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
		return c != -1 ? path.substring(c + 1) : path;
	}
}

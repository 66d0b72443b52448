package com.xk72.charles.nativesupport;

/**
 * Loads the native support library and tells which operating system the application is running on.
 */
public class OperatingSystem {
	/**
	 * Set once when the class loads, by the static block below.
	 */
	private static boolean loaded;

	static {
		try {
			// libcharles.jnilib on OSX, charles dll on win, libcharles.so on linux
			System.loadLibrary("charles");
			loaded = true;
		} catch (Throwable t) {
			loaded = false;
		}
	}

	public static boolean isLoaded() {
		return loaded;
	}

	public static boolean isWindows() {
		return System.getProperty("os.name").startsWith("Windows");
	}

	public static boolean isLinux() {
		return System.getProperty("os.name").startsWith("Linux");
	}
}

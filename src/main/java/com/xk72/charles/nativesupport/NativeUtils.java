/*
 * Reads an environment variable through native code, or returns null when the native library did
 * not load.
 */
package com.xk72.charles.nativesupport;

public class NativeUtils {
	public static String getEnvironmentVariable(String key) {
		if (OperatingSystem.isLoaded()) {
			return getenvX(key);
		} else {
			return null;
		}
	}

	public static native String getenvX(String key);
}

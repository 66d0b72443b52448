/*
 * Shows an informational "latest version" message through the shared context instance.
 */
package com.renleto;

class UpToDateNotifier implements Runnable {
	public void run() {
    CharlesContext.getInstance().info("Charles Update Check", "You have the latest version of Charles.");
	}
}

/*
 * Turns off the system proxy settings first, then shows the unlicensed-time error through the
 * context and asks it to exit with status 0, so proxy settings are reset before the shutdown.
 */
package com.renleto;

class LicenseExpiredNotifier implements Runnable {
	final LicenseExpiryTask task;
		
	LicenseExpiredNotifier(LicenseExpiryTask task) {
		this.task = task;
	}
	
	public void run() {
		SystemProxySettings.disableSystemProxies(task.context);
		
		task.context.error("This unlicensed copy of Charles will only run for 30 minutes. You may restart Charles and use it again.\n" +
				"Charles has taken many years of development. If you continue to use Charles please support that effort and purchase a license.");
		
		
		task.context.exit(0, true);	
	}
}

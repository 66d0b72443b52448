/*
 * Shows a three-button dialog about a released version: result 0 (Download) opens the download
 * page, the beta one when the version contains "b"; result 2 (Ignore) records a warned flag under
 * "charles.update." plus the version and saves the configuration; any other result does nothing.
 */
package com.renleto;

import com.xk72.util.BrowserLauncher;

class NewVersionNotifier implements Runnable {
	final String version;

	NewVersionNotifier(String version) {
		this.version = version;
	}

	public void run() {
		int result = CharlesContext.getInstance().options(
				"New Charles Proxy Version",
				"Charles v" + version + " has been released.\nWould you like to go to the website to download it now?",
	            "New Charles Proxy version available",
				1,
	            new String[] {"Download", "Not Yet", "Ignore"}, "Download");

		if (result == 0) {
			if (version.indexOf("b") == -1) { // not a beta
				BrowserLauncher.open(UpdateChecker.downloadUrl);
			} else {
				BrowserLauncher.open(UpdateChecker.betaDownloadUrl);
			}
		} else if (result == 2) {
			CharlesContext.getInstance().getConfiguration().getUserInterfaceConfiguration().changeWarned("charles.update." + version, true);
			CharlesContext.getInstance().saveConfig();
		}
	}
}

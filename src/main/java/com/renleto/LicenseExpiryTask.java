/*
 * Timer task that does nothing for a registered copy; otherwise it runs LicenseExpiredNotifier on
 * the Swing event thread and waits for it, ignoring any failure or interruption during the wait.
 */
package com.renleto;

import java.lang.reflect.InvocationTargetException;
import java.util.TimerTask;

import javax.swing.SwingUtilities;

class LicenseExpiryTask extends TimerTask {
	final CharlesContext context;
	
	LicenseExpiryTask(CharlesContext context) {
		this.context = context;
	}
	
	public void run() {
		if (LicenseState.isRegistered()) return;
		
		try {
			SwingUtilities.invokeAndWait(new LicenseExpiredNotifier(this));
		} catch (InvocationTargetException e) {
		} catch (InterruptedException e) {
		}
	}
}

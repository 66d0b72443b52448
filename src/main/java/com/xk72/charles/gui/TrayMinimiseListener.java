/*
 * Installs the tray notifier for the frame when a boolean property turns true and uninstalls it
 * when it turns false.
 */
package com.xk72.charles.gui;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class TrayMinimiseListener implements PropertyChangeListener {
	final CharlesFrame frame;

	TrayMinimiseListener(CharlesFrame frame) {
		this.frame = frame;
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		if ((Boolean)evt.getNewValue())
			Notifier.install(frame);
		else
			Notifier.uninstall(frame);
	}
};

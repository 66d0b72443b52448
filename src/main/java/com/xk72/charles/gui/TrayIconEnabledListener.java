/*
 * Copies a boolean property into the tray checkbox and the Notifier's throttling flag, then
 * refreshes the tray icon image.
 */
package com.xk72.charles.gui;

import java.awt.CheckboxMenuItem;
import java.awt.TrayIcon;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class TrayIconEnabledListener implements PropertyChangeListener {
	final CheckboxMenuItem checkbox;
	final Notifier trayController;
	final TrayIcon trayIcon;

	TrayIconEnabledListener(CheckboxMenuItem checkbox, Notifier trayController, TrayIcon trayIcon) {
		this.checkbox = checkbox;
		this.trayController = trayController;
		this.trayIcon = trayIcon;
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		boolean enabled = ((Boolean)evt.getNewValue());
		checkbox.setState(enabled);
		// Setting the flag first lets getTrayImage choose the image for the new throttling state.
		trayController.throttling = enabled;
		trayIcon.setImage(trayController.getTrayImage());
	}
}

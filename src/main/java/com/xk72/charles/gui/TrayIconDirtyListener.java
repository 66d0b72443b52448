/*
 * Treats any non-null new value as recording. It sets the tray checkbox and the Notifier's
 * recording flag, then redraws the tray icon from that flag.
 */
package com.xk72.charles.gui;

import java.awt.CheckboxMenuItem;
import java.awt.TrayIcon;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class TrayIconDirtyListener implements PropertyChangeListener {
	final CheckboxMenuItem checkbox;
	final Notifier trayController;
	final TrayIcon trayIcon;

	TrayIconDirtyListener(CheckboxMenuItem checkbox, Notifier trayController, TrayIcon trayIcon) {
		this.checkbox = checkbox;
		this.trayController = trayController;
		this.trayIcon = trayIcon;
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		boolean dirty = evt.getNewValue() != null;
		checkbox.setState(dirty);
		// The flag must be set before getTrayImage runs, or the image shows the old state.
		trayController.recording = dirty;
		trayIcon.setImage(trayController.getTrayImage());
	}
}

/*
 * Forwards any action event to refresh on the remote control settings panel it was built with,
 * without looking at the event.
 */
package com.xk72.charles.gui.settings;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class RemoteControlActionListener implements ActionListener {
	final RemoteControlSettingsPanel remoteControlPanel;

	RemoteControlActionListener(final RemoteControlSettingsPanel remoteControlPanel) {
		this.remoteControlPanel = remoteControlPanel;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		remoteControlPanel.refresh();
	}
}

/*
 * Keeps the maximum-messages field enabled only while the limit-messages checkbox is ticked,
 * re-reading the checkbox on each item event instead of using the event's state.
 */
package com.xk72.charles.gui.settings;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class MessageLimitToggleListener implements ItemListener {
	final RecordingSettingsPanel.LimitsPanel limitsPanel;
	final RecordingSettingsPanel settingsPanel;

	MessageLimitToggleListener(final RecordingSettingsPanel.LimitsPanel limitsPanel, final RecordingSettingsPanel settingsPanel) {
		this.limitsPanel = limitsPanel;
		this.settingsPanel = settingsPanel;
	}

	@Override
	public void itemStateChanged(final ItemEvent itemEvent) {
		limitsPanel.fMaxMessages.setEnabled(limitsPanel.cbLimitMessages.isSelected());
	}
}

/*
 * Keeps the maximum-transactions field enabled only while the transaction limit checkbox is
 * ticked, re-reading that checkbox's state on every item event it receives.
 */
package com.xk72.charles.gui.settings;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class TransactionLimitToggleListener implements ItemListener {
	final RecordingSettingsPanel.LimitsPanel limitsPanel;
	final RecordingSettingsPanel settingsPanel;

	TransactionLimitToggleListener(final RecordingSettingsPanel.LimitsPanel limitsPanel, final RecordingSettingsPanel settingsPanel) {
		this.limitsPanel = limitsPanel;
		this.settingsPanel = settingsPanel;
	}

	@Override
	public void itemStateChanged(final ItemEvent itemEvent) {
		limitsPanel.fMaxTransactions.setEnabled(limitsPanel.cbLimit.isSelected());
	}
}

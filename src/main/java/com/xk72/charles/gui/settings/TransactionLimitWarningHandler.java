/*
 * Prompt callback for the transaction-limit warning: only a confirmed, selected answer records
 * "recording.limit.transactions" as warned and saves the configuration immediately; any other
 * answer leaves it untouched.
 */
package com.xk72.charles.gui.settings;

import com.renleto.CharlesContext;
import com.xk72.charles.gui.lib.PromptCallback;

class TransactionLimitWarningHandler implements PromptCallback {
	final RecordingSettingsPanel.LimitsPanel limitsPanel;

	TransactionLimitWarningHandler(final RecordingSettingsPanel.LimitsPanel limitsPanel) {
		this.limitsPanel = limitsPanel;
	}

	@Override
	public void onConfirmed(boolean selected) {
		if (selected) {
			CharlesContext.getInstance().getConfiguration().getUserInterfaceConfiguration().changeWarned("recording.limit.transactions", true);
			CharlesContext.getInstance().saveConfig();
		}
	}
}

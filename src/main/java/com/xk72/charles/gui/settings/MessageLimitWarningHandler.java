/*
 * Prompt callback for the message-limit warning: a confirmed, selected answer marks
 * "recording.limit.messages" as warned and saves the configuration at once; otherwise nothing
 * changes.
 */
package com.xk72.charles.gui.settings;

import com.renleto.CharlesContext;
import com.xk72.charles.gui.lib.PromptCallback;

class MessageLimitWarningHandler implements PromptCallback {
	final RecordingSettingsPanel.LimitsPanel limitsPanel;

	MessageLimitWarningHandler(final RecordingSettingsPanel.LimitsPanel limitsPanel) {
		this.limitsPanel = limitsPanel;
	}

	@Override
	public void onConfirmed(boolean selected) {
		if (selected) {
			CharlesContext.getInstance().getConfiguration().getUserInterfaceConfiguration().changeWarned("recording.limit.messages", true);
			CharlesContext.getInstance().saveConfig();
		}
	}
}

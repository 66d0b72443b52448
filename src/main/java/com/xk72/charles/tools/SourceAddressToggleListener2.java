/*
 * Keeps the reverse proxy form's source address field enabled only while its source address
 * checkbox is selected, reading the checkbox itself on each item event rather than the event's
 * state.
 */
package com.xk72.charles.tools;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class SourceAddressToggleListener2 implements ItemListener {
	final ReverseProxiesTool.MySettingsPanel.ReverseProxyFormPanel formPanel;
	final ReverseProxiesTool.MySettingsPanel settingsPanel;

	SourceAddressToggleListener2(ReverseProxiesTool.MySettingsPanel.ReverseProxyFormPanel formPanel, ReverseProxiesTool.MySettingsPanel settingsPanel) {
		this.formPanel = formPanel;
		this.settingsPanel = settingsPanel;
	}

	@Override
	public void itemStateChanged(ItemEvent e) {
		this.formPanel.sourceAddress.setEnabled(this.formPanel.sourceAddressEnabled.isSelected());
	}
}

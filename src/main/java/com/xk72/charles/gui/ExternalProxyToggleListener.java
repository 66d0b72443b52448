/*
 * On each item event, flips the external proxy configuration's enabled flag and then asks the
 * proxy manager to reapply the external proxy settings.
 */
package com.xk72.charles.gui;

import com.renleto.CharlesContext;
import com.xk72.charles.config.ExternalProxyConfiguration;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class ExternalProxyToggleListener implements ItemListener {
	final ExternalProxyConfiguration configuration;

	ExternalProxyToggleListener(ExternalProxyConfiguration configuration) {
		this.configuration = configuration;
	}

	@Override
	public void itemStateChanged(ItemEvent e) {
		// Toggles from the stored flag, not from the event's selection state.
		configuration.setEnabled(!configuration.isEnabled());
		CharlesContext.getInstance().getProxyManager().refreshExternalProxy();
	}
}

/*
 * Toggles the Mozilla proxy settings from a menu checkbox. Enabling passes true to the system
 * proxy helper and reports inactive proxy servers when that returns false.
 */
package com.xk72.charles.gui;

import com.renleto.SystemProxySettings;
import com.xk72.charles.gui.menus.ProxyMenu;
import com.xk72.charles.mozilla.MozillaProxySettings;

import java.awt.CheckboxMenuItem;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class MozillaProxyToggleListener implements ItemListener {
	final CheckboxMenuItem checkbox;

	MozillaProxyToggleListener(CheckboxMenuItem checkbox) {
		this.checkbox = checkbox;
	}

	@Override
	public void itemStateChanged(ItemEvent e) {
		if (!MozillaProxySettings.isEnabled()) {
			if (!SystemProxySettings.enableMozillaProxy(true))
				ProxyMenu.reportInactiveProxyServers();
		} else
			MozillaProxySettings.disable();


		// Reads back the real state, so the checkbox matches even after a failed change.
		this.checkbox.setState(MozillaProxySettings.isEnabled());
	}
}

/*
 * Toggles the macOS system proxy from a menu checkbox and reports inactive proxy servers when
 * enabling fails.
 */
package com.xk72.charles.gui;

import com.renleto.SystemProxySettings;
import com.xk72.charles.gui.menus.ProxyMenu;
import com.xk72.charles.macos.MacOSManager;

import java.awt.CheckboxMenuItem;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class MacProxyToggleListener implements ItemListener {
	final CheckboxMenuItem checkbox;

	MacProxyToggleListener(CheckboxMenuItem checkbox) {
		this.checkbox = checkbox;
	}

	@Override
	public void itemStateChanged(ItemEvent e) {
		if (!MacOSManager.getInstance().isEnabled()) {
			if (!SystemProxySettings.enableMacOSProxy())
				ProxyMenu.reportInactiveProxyServers();
		} else
			MacOSManager.getInstance().disable();


		// Sets the checkbox from the manager's actual state afterwards, so after a failed change
		// it still matches the real setting.
		this.checkbox.setState(MacOSManager.getInstance().isEnabled());
	}
}

/*
 * Toggles the Windows system proxy from a menu checkbox and reports inactive proxy servers when
 * enabling returns false.
 */
package com.xk72.charles.gui;

import com.renleto.SystemProxySettings;
import com.xk72.charles.gui.menus.ProxyMenu;

import java.awt.CheckboxMenuItem;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class Win32ProxyToggleListener implements ItemListener {
	final CheckboxMenuItem checkbox;

	Win32ProxyToggleListener(CheckboxMenuItem checkbox) {
		this.checkbox = checkbox;
	}

	@Override
	public void itemStateChanged(ItemEvent e) {
		if (!com.xk72.charles.win32.Win32ProxySettings.isEnabled()) {
			if (!SystemProxySettings.enableWindowsProxy())
				ProxyMenu.reportInactiveProxyServers();
		} else
			com.xk72.charles.win32.Win32ProxySettings.disable();


		// Sets the checkbox from the Windows setting read back afterwards, so it shows the outcome
		// rather than the click.
		this.checkbox.setState(com.xk72.charles.win32.Win32ProxySettings.isEnabled());
	}
}

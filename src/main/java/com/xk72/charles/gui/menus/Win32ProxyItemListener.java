/*
 * Calls SystemProxySettings.enableWindowsProxy() when its check box is selected, and
 * ProxyMenu.reportInactiveProxyServers() if that returns false; any other state change calls
 * Win32ProxySettings.disable().
 */
package com.xk72.charles.gui.menus;

import com.renleto.SystemProxySettings;
import com.xk72.charles.win32.Win32ProxySettings;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class Win32ProxyItemListener implements ItemListener {
	final ProxyMenu proxyMenu;

	Win32ProxyItemListener(ProxyMenu proxyMenu){
		super();
		this.proxyMenu = proxyMenu;
	}
   public void itemStateChanged(ItemEvent e) {
	   if (e.getStateChange() == ItemEvent.SELECTED){
         if (!SystemProxySettings.enableWindowsProxy())
        	 ProxyMenu.reportInactiveProxyServers();
      }else{
    	  Win32ProxySettings.disable();
      }
   }
}

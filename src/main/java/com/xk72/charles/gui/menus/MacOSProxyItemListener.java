/*
 * Turns the macOS proxy on through SystemProxySettings.enableMacOSProxy() when its check box is
 * selected, calling ProxyMenu.reportInactiveProxyServers() if that returns false; clearing the
 * check box calls MacOSManager's disable().
 */
package com.xk72.charles.gui.menus;

import com.renleto.SystemProxySettings;
import com.xk72.charles.macos.MacOSManager;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class MacOSProxyItemListener implements ItemListener {
	final ProxyMenu proxyMenu;

	MacOSProxyItemListener(ProxyMenu proxyMenu){
		super();
		this.proxyMenu = proxyMenu;
	}
   public void itemStateChanged(ItemEvent e) {
	   if (e.getStateChange() == ItemEvent.SELECTED){
         if (!SystemProxySettings.enableMacOSProxy())
        	 ProxyMenu.reportInactiveProxyServers();
      }else{
    	  MacOSManager.getInstance().disable();
      }
   }
}

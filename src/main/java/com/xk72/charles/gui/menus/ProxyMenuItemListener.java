/*
 * Calls SystemProxySettings.enableMozillaProxy(true) when its check box is selected and
 * MozillaProxySettings.disable() when it is cleared; a false result from enabling leads to
 * ProxyMenu.reportInactiveProxyServers().
 */
package com.xk72.charles.gui.menus;

import com.renleto.SystemProxySettings;
import com.xk72.charles.mozilla.MozillaProxySettings;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class ProxyMenuItemListener implements ItemListener {
	final ProxyMenu proxyMenu;

	ProxyMenuItemListener(ProxyMenu proxyMenu){
		super();
		this.proxyMenu = proxyMenu;
	}
   public void itemStateChanged(ItemEvent e) {
	   if (e.getStateChange() == ItemEvent.SELECTED){
         if (!SystemProxySettings.enableMozillaProxy(true))
        	 ProxyMenu.reportInactiveProxyServers();
      }else{
    	  MozillaProxySettings.disable();
      }
   }
}

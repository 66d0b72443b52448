/*
 * Copies each "enabled" property change onto a check box menu item without letting the item's own
 * ItemListener react to that programmatic change.
 */
package com.xk72.charles.gui.menus;

import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JCheckBoxMenuItem;

class EnabledCheckBoxSyncListener implements PropertyChangeListener {
	final JCheckBoxMenuItem menuItem;
	final ItemListener listener;
	final ProxyMenu proxyMenu;
	
	EnabledCheckBoxSyncListener(ProxyMenu proxyMenu, JCheckBoxMenuItem menuItem, ItemListener l){
		super();
		this.proxyMenu = proxyMenu;
		this.menuItem = menuItem;
		listener = l;
	}
   public void propertyChange(PropertyChangeEvent evt) {
      if (evt.getPropertyName().equals("enabled"))
      {
         // Detached so that setSelected does not trigger listener, then re-added afterwards so
         // that later user clicks still reach it.
         menuItem.removeItemListener(listener);

         menuItem.setSelected((Boolean) evt.getNewValue());

         menuItem.addItemListener(listener);
      }
   }
}

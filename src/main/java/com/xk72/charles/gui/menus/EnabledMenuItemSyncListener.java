/*
 * Copies each "enabled" property change to the check box's selection while its ItemListener is
 * detached, so only user clicks, not this sync, reach that listener.
 */
package com.xk72.charles.gui.menus;

import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JCheckBoxMenuItem;

class EnabledMenuItemSyncListener implements PropertyChangeListener {
	final JCheckBoxMenuItem menuItem;
	final ItemListener listener;
	final ProxyMenu proxyMenu;

	EnabledMenuItemSyncListener(ProxyMenu proxyMenu, JCheckBoxMenuItem menuItem, ItemListener listener){
		this.proxyMenu = proxyMenu;
		this.menuItem = menuItem;
		this.listener = listener;
	}
   public void propertyChange(PropertyChangeEvent evt) {
      if (evt.getPropertyName().equals("enabled")) {
         // The order is remove, set, re-add; setting while the listener is attached would run it
         // as if the user had clicked.
         menuItem.removeItemListener(listener);
         menuItem.setSelected((Boolean) evt.getNewValue());
         menuItem.addItemListener(listener);
      }
   }
}

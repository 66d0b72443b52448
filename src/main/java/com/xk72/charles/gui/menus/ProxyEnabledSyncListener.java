/*
 * Copies "proxyEnabled" property changes onto a check box menu item, detaching the given
 * ItemListener around setSelected so that the sync is not taken for a user click.
 */
package com.xk72.charles.gui.menus;

import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JCheckBoxMenuItem;

class ProxyEnabledSyncListener implements PropertyChangeListener {
	final JCheckBoxMenuItem menuItem;
	final ItemListener listener;
	final ProxyMenu proxyMenu;

	ProxyEnabledSyncListener(ProxyMenu proxyMenu, JCheckBoxMenuItem menuItem, ItemListener l){
		super();
		this.proxyMenu = proxyMenu;
		this.menuItem = menuItem;
		this.listener = l;
	}

     public void propertyChange(PropertyChangeEvent evt) {
      if (evt.getPropertyName().equals("proxyEnabled"))
      {
         // Without the detach, the selection change would fire listener just as a user click does;
         // the new value must be a non-null Boolean for the cast.
         menuItem.removeItemListener(listener);
         menuItem.setSelected((Boolean) evt.getNewValue());
         menuItem.addItemListener(listener);
      }
     }
    }

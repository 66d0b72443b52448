/*
 * Sets a check box menu item's selection from each "toolEnabled" property change; its item
 * listeners stay attached, so they see this change as an item event.
 */
package com.xk72.charles.gui.menus;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JCheckBoxMenuItem;

class ToolEnabledSyncListener implements PropertyChangeListener {
	final JCheckBoxMenuItem menuItem;
	final ViewMenu menu; 
	
	ToolEnabledSyncListener(ViewMenu menu, JCheckBoxMenuItem menuItem){
		super();
		this.menu = menu;
		this.menuItem = menuItem;
	}
   public void propertyChange(PropertyChangeEvent evt) {
      if (evt.getPropertyName().equals("toolEnabled"))
         menuItem.setSelected((Boolean) evt.getNewValue());
   }
}

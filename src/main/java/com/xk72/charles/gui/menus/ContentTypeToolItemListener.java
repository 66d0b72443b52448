/*
 * Forces a content-type tool check box back to configuration.isToolEnabled() whenever its item
 * state changes, so the configuration, not the click, sets the check mark.
 */
package com.xk72.charles.gui.menus;

import com.xk72.charles.gui.transaction.viewers.TransactionViewerContentTypeManager.ViewerContentTypeMappingConfiguration;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JCheckBoxMenuItem;

class ContentTypeToolItemListener implements ItemListener {
	final JCheckBoxMenuItem menuItem;
	final ViewMenu menu; 
	final ViewerContentTypeMappingConfiguration configuration;
	
    ContentTypeToolItemListener(ViewMenu menu, JCheckBoxMenuItem menuItem, ViewerContentTypeMappingConfiguration configuration) {
		super();
		this.menu = menu;
		this.menuItem = menuItem;
		this.configuration = configuration;
	}
	public void itemStateChanged(ItemEvent e) {
		// This guard is needed because setSelected fires a further item event, which then finds
		// both values equal and stops.
		if (menuItem.isSelected() != configuration.isToolEnabled())
            menuItem.setSelected(configuration.isToolEnabled());
	}
}

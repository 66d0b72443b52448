/*
 * Updates the same show/hide menu label from macOS application hide and unhide events, so hiding
 * through the system also changes the item's text.
 */
package com.xk72.charles.gui;

import com.xk72.charles.macos.AppEventHandler;

import java.awt.MenuItem;
import java.util.EventObject;

class MenuLabelMacListener implements AppEventHandler {
	final MenuItem menuItem;

	MenuLabelMacListener(MenuItem menuItem) {
		this.menuItem = menuItem;
	}

	@Override
	public void onAppUnhidden(EventObject e) {
		menuItem.setLabel("Hide Charles");
	}

	@Override
	public void onAppHidden(EventObject e) {
		menuItem.setLabel("Show Charles");
	}
};

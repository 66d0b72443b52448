/*
 * Keeps a menu item's label as the opposite of the component's visibility: hiding sets the show
 * label and showing sets the hide label.
 */
package com.xk72.charles.gui;

import java.awt.MenuItem;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

class MenuLabelComponentListener extends ComponentAdapter {
	final MenuItem menuItem;

	MenuLabelComponentListener(MenuItem menuItem) {
		this.menuItem = menuItem;
	}

	@Override
	public void componentHidden(ComponentEvent e) {
		menuItem.setLabel("Show Charles");
	}

	@Override
	public void componentShown(ComponentEvent e) {
		menuItem.setLabel("Hide Charles");
	}
};

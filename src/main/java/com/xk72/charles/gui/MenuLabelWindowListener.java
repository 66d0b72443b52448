/*
 * Switches the show/hide menu label when the window is minimised or restored, offering show while
 * iconified and hide afterwards.
 */
package com.xk72.charles.gui;

import java.awt.MenuItem;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class MenuLabelWindowListener extends WindowAdapter {

	final MenuItem menuItem;

	MenuLabelWindowListener(MenuItem menuItem) {
		this.menuItem = menuItem;
	}

	@Override
	public void windowDeiconified(WindowEvent e) {
		menuItem.setLabel("Hide Charles");
	}

	@Override
	public void windowIconified(WindowEvent e) {
		menuItem.setLabel("Show Charles");
	}
};

package com.xk72.charles.gui.lib;

import javax.swing.JMenu;

/**
 * A menu whose items change with the selected content frame: the switchboard resets it, then the
 * frame adds its own items.
 */
public class SwitchingMenu extends JMenu {

	public SwitchingMenu(String name) {
		super(name);
	}

	/**
	 * Removes the items the previous frame added.
	 */
	public void reset() {
		removeAll();
	}
}

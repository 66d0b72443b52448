/*
 * Returns the window the current keyboard focus manager reports as active, possibly null.
 */
package com.xk72.charles.gui.lib;

import java.awt.KeyboardFocusManager;
import java.awt.Window;

public class ActiveWindowFinder {

	public static Window getActiveWindow2() {
		KeyboardFocusManager fm = KeyboardFocusManager.getCurrentKeyboardFocusManager();
		return fm.getActiveWindow();
	}

}

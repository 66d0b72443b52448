/*
 * Shares one mutable boolean, false at first, by reference.
 */
package com.xk72.charles.gui.lib;

public class FlagHolder {
	public boolean enabled;
	
	public FlagHolder() {
		enabled = false;
	}
}

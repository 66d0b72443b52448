package com.xk72.charles.gui.lib;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class DialogActivationListener extends WindowAdapter {
	final PackAwareJDialog dialog;
	
	DialogActivationListener(PackAwareJDialog dialog) {
		this.dialog = dialog;
	}
	
	/**
	 * Runs once, on the first activation, after which the fixed resize and minimum size are
	 * applied.
	 */
	public void windowActivated(WindowEvent e) {
		dialog.resizeFixed();
		// Remove listener as we only want to do this once.
		dialog.removeWindowListener(this);
		dialog.packed();
		DialogUtils.fixMinimumSize(dialog);
	}
}

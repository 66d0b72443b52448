package com.xk72.charles.gui.lib;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JDialog;

/**
 * Cancel in an OK/Cancel dialog: closes the dialog.
 */
class CancelButtonListener implements ActionListener {
	final JDialog dialog;

	CancelButtonListener(JDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// Dispose closes the dialog and also releases its native resources.
		dialog.dispose();
	}
}

package com.xk72.charles.gui.lib;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JDialog;

/**
 * OK in an OK/Cancel dialog: closes the dialog, then passes the event to the handler.
 */
class OkButtonListener implements ActionListener {
	final ActionListener handler;
	final JDialog dialog;

	OkButtonListener(ActionListener handler, JDialog dialog) {
		this.handler = handler;
		this.dialog = dialog;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// The dialog closes before the handler runs. A null handler only closes it.
		dialog.dispose();
		if (handler != null) {
			handler.actionPerformed(e);
		}
	}
}

package com.xk72.charles.gui.lib;

import javax.swing.JButton;
import javax.swing.JTable;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Enables the Remove button only while the selection holds a row that can be removed.
 */
class RemoveSelectionListener implements ListSelectionListener {
	final JButton removeButton;
	final JTable table;

	RemoveSelectionListener(JButton removeButton, JTable table) {
		this.removeButton = removeButton;
		this.table = table;
	}

	@Override
	public void valueChanged(ListSelectionEvent e) {
		// Intermediate events while the user drags are skipped. The button updates once the
		// selection settles.
		if (!e.getValueIsAdjusting()) {
			removeButton.setEnabled(table.isEnabled() && ValueBinding.hasRemovableSelection(table));
		}
	}
}

package com.xk72.charles.gui.lib;

import javax.swing.JButton;
import javax.swing.JTable;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

/**
 * Updates the Remove button after the rows change, as the selected rows may have gone.
 */
class RemoveModelListener implements TableModelListener {
	final JButton removeButton;
	final JTable table;

	RemoveModelListener(JButton removeButton, JTable table) {
		this.removeButton = removeButton;
		this.table = table;
	}

	@Override
	public void tableChanged(TableModelEvent e) {
		// A disabled table always disables the button, whatever is selected.
		// RemoveSelectionListener keeps the same rule.
		removeButton.setEnabled(table.isEnabled() && ValueBinding.hasRemovableSelection(table));
	}
}

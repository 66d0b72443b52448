/*
 * Copies an enabled flag from a property change onto the Add and Remove buttons. Add follows the
 * flag directly, while Remove also needs a selection that ValueBinding reports as removable.
 */
package com.xk72.charles.gui.lib;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JButton;
import javax.swing.JTable;

/**
 * Enables and disables the Add and Remove buttons with the table.
 */
class EditButtonsEnabledListener implements PropertyChangeListener {
	final JButton addButton;
	final JButton removeButton;
	final JTable table;

	EditButtonsEnabledListener(JButton addButton, JButton removeButton, JTable table) {
		this.addButton = addButton;
		this.removeButton = removeButton;
		this.table = table;
	}

	@Override
	public void propertyChange(PropertyChangeEvent e) {
		// The new value is unboxed, so the event must carry a non-null Boolean.
		boolean enabled = (Boolean) e.getNewValue();
		addButton.setEnabled(enabled);
		removeButton.setEnabled(enabled && ValueBinding.hasRemovableSelection(table));
	}
}

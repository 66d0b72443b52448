package com.xk72.charles.gui.lib;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.table.TableColumn;

/**
 * Records a column's width in the table's saved column states when the user resizes it from the
 * header.
 */
class ColumnWidthListener implements PropertyChangeListener {
	final MemoryJTable table;
	final TableColumn column;

	ColumnWidthListener(MemoryJTable table, TableColumn column) {
		this.table = table;
		this.column = column;
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		// Only widths the user drags in the header are saved; changes made while changingColumns
		// is set are skipped.
		if ("preferredWidth".equals(evt.getPropertyName()) && table.resizingColumns && !table.changingColumns
				&& table.columnStates != null) {
			table.recordColumnWidth(column);
		}
	}
}

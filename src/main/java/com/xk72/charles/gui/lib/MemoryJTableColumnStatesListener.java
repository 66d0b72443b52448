package com.xk72.charles.gui.lib;

import javax.swing.table.TableColumnModel;

/**
 * Applies the saved column states to a table again when another table sharing them, or a reset,
 * changes them.
 */
class MemoryJTableColumnStatesListener implements ColumnModelListener {
	final MemoryJTable table;

	MemoryJTableColumnStatesListener(MemoryJTable table) {
		this.table = table;
	}

	@Override
	public void onColumnModelChanged(TableColumnModel cm) {
		// Changes from this table's own column model are ignored, so reapplying does not loop
		// back. Nothing is applied until the table has states.
		if (cm != table.getColumnModel() && table.columnStates != null) {
			table.applyColumnStates(table.columnStates);
		}
	}
}

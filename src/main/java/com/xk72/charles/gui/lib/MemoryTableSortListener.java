/*
 * Tracks whether the table has sort keys. After a sort caused by a sort-order change, it scrolls
 * the selected row back into view.
 */
package com.xk72.charles.gui.lib;

import javax.swing.RowSorter;
import javax.swing.event.RowSorterEvent;
import javax.swing.event.RowSorterListener;

class MemoryTableSortListener implements RowSorterListener {
	final MemoryJTable table;
	final RowSorter sorter;
	private boolean sortPending;
	
	MemoryTableSortListener(MemoryJTable table,RowSorter sorter) {
		this.table = table;
		this.sorter = sorter;
		sortPending = false;
	}

	public void sorterChanged(RowSorterEvent ev) {
		switch(ev.getType()) {
		case SORT_ORDER_CHANGED:
			table.sorted = !sorter.getSortKeys().isEmpty();
			// The pending flag limits the scroll to the SORTED event that follows a sort-order
			// change, not to other SORTED events.
			sortPending = true;
			break;
		case SORTED:
			if(sortPending) {
				// Scroll to the selected row(if any).
				sortPending = false;
				int row = table.getSelectedRow();
				if(row != -1)
					table.scrollRowToVisible(row);
			}
			break;
		}
	}
}

/*
 * Shows or hides one table column when its menu check box is toggled, putting a re-shown column
 * back among the visible columns in model-index order.
 */
package com.xk72.charles.gui.lib;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

class ColumnVisibilityListener implements ItemListener {
	final TableColumnModel columnModel;
	final TableColumn column;
	
	ColumnVisibilityListener(TableColumnModel rg,TableColumn tc) {
		this.columnModel = rg;
		column = tc;
	}

	public void itemStateChanged(ItemEvent ev) {
		if(ev.getStateChange() == ItemEvent.SELECTED) {
			columnModel.addColumn(column);
			// We always add at the end but we need to insert at the
			// correct place.
			int idx = computeInsertIndex(column.getModelIndex());
			int last = columnModel.getColumnCount() - 1;
			if(idx != last)
				columnModel.moveColumn(last,idx);
		}
		else {
			columnModel.removeColumn(column);
		}
	}

	/**
	 * Returns the view position just after the visible column with the largest model index below
	 * nwmindex, or 0 if there is none. The loop skips the last slot, which holds the column just
	 * appended. Example: visible 0, 3, 5 plus appended 4 gives 2.
	 */
	private int computeInsertIndex(int nwmindex) {
		int before = 0;
		int last = -1;
		for(int i = 0;i < columnModel.getColumnCount() - 1;i++) {
			int ex = columnModel.getColumn(i).getModelIndex();
			if(ex < nwmindex && ex > last) {
				last = ex;
				before = i + 1;
			}
		}
		return before;
	}
}

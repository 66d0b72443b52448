/*
 * Wraps a RowTableModel of Switchable rows and adds a leading Boolean column that reads and writes
 * each row's enabled flag. Every other column index is shifted down by one before it goes to the
 * wrapped model. The wrapped model's change events are fired again with the shift applied, so
 * views see one combined table. Row operations such as add, remove, move and replace pass straight
 * through, because row indices are the same in both models.
 */
package com.xk72.charles.gui.lib;

import com.xk72.charles.lib.Switchable;

import java.util.List;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;

/**
 * Puts a check box column before the columns of a table of Switchable rows; ticking it enables
 * the row.
 */
public class EnabledTableModel<T extends Switchable> extends AbstractTableModel implements RowTableModel<T>, AutoResizeTableModel, TableModelListener {
	private final RowTableModel<T> model;

	public EnabledTableModel(RowTableModel<T> model) {
		this.model = model;
		// Registers itself on the wrapped model so that its changes reach this model's listeners;
		// the registration is never removed.
		model.addTableModelListener(this);
	}

	@Override
	public int getRowCount() {
		return model.getRowCount();
	}

	@Override
	public int getColumnCount() {
		return model.getColumnCount() + 1;
	}

	@Override
	public String getColumnName(int column) {
		return column == 0 ? "" : model.getColumnName(column - 1);
	}

	@Override
	public Class<?> getColumnClass(int column) {
		return column == 0 ? Boolean.class : model.getColumnClass(column - 1);
	}

	@Override
	public boolean isCellEditable(int row, int column) {
		// The check box is always editable, even when the row's other cells are not.
		return column == 0 || model.isCellEditable(row, column - 1);
	}

	@Override
	public Object getValueAt(int row, int column) {
		if (column == 0) {
			return model.getRowAt(row).isEnabled();
		}
		return model.getValueAt(row, column - 1);
	}

	@Override
	public void setValueAt(Object value, int row, int column) {
		if (column == 0) {
			T item = model.getRowAt(row);
			item.setEnabled((Boolean) value);
			// Goes through the model so it is marked dirty and tells its listeners.
			model.setRowAt(row, item);
		} else {
			model.setValueAt(value, row, column - 1);
		}
	}

	/**
	 * Passes on the wrapped model's events with the columns shifted past the check box column.
	 */
	@Override
	public void tableChanged(TableModelEvent e) {
		// A change to wrapped column 2 is fired again for column 3, while ALL_COLUMNS is kept as
		// it is.
		int column = e.getColumn() == TableModelEvent.ALL_COLUMNS ? TableModelEvent.ALL_COLUMNS : e.getColumn() + 1;
		// A header-row event means the structure changed, so it is fired again as a structure
		// change and needs no column shift.
		if (e.getFirstRow() == TableModelEvent.HEADER_ROW) {
			fireTableStructureChanged();
		} else {
			fireTableChanged(new TableModelEvent(this, e.getFirstRow(), e.getLastRow(), column, e.getType()));
		}
	}

	@Override
	public boolean isRemovable(int row) {
		return model.isRemovable(row);
	}

	@Override
	public void removeRows(int[] rows, int[] where) {
		model.removeRows(rows, where);
	}

	@Override
	public T newRow() {
		return model.newRow();
	}

	@Override
	public int addRow(T row) {
		return model.addRow(row);
	}

	@Override
	public T getRowAt(int index) {
		return model.getRowAt(index);
	}

	@Override
	public void setRowAt(int index, T row) {
		model.setRowAt(index, row);
	}

	@Override
	public int[] moveRows(int[] rows, int where) {
		return model.moveRows(rows, where);
	}

	@Override
	public List<T> getRows() {
		return model.getRows();
	}

	@Override
	public void setRows(List<T> rows) {
		model.setRows(rows);
	}
}

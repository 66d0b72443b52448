/*
 * Wraps another RowTableModel and forwards every call except sort to it unchanged. sort reads the
 * column 0 value of each row into a key list, then sorts the row indices by those keys. It
 * rebuilds the wrapped model's row list in that order and passes it back through setRows. The
 * direction flag is the wrapper's only state.
 */
package com.xk72.charles.gui.lib;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.event.TableModelListener;

/**
 * A row table model that can reorder its rows by the values of its first column; each sort flips
 * between ascending and descending.
 */
public class SortableModel<T> implements RowTableModel<T> {
	private final RowTableModel<T> model;
	/**
	 * The flag starts false and sort flips it before sorting, so the first sort is ascending, the
	 * second descending, and so on.
	 */
	private boolean ascending;

	public SortableModel(RowTableModel<T> model) {
		this.model = model;
	}

	/**
	 * Reorders the rows themselves, so the new order is the order that is saved.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void sort() {
		ascending = !ascending;
		// The keys are read once and indexed by original row. Sorting the indices keeps each key
		// paired with its row, and the comparator never calls the model while sorting.
		final List<Object> keys = new ArrayList<Object>();
		List<Integer> order = new ArrayList<Integer>();
		for (int i = 0; i < model.getRowCount(); i++) {
			keys.add(model.getValueAt(i, 0));
			order.add(i);
		}
		Comparator<Integer> comparator = new Comparator<Integer>() {
			@Override
			public int compare(Integer a, Integer b) {
				Object ka = keys.get(a);
				Object kb = keys.get(b);
				// Nulls compare below everything else and equal to each other, so they come first
				// ascending and last descending.
				if (ka == null || kb == null) {
					return ka == kb ? 0 : (ka == null ? -1 : 1);
				}
				// Comparable keys use their natural order, so the values in column 0 must be
				// comparable with one another. Any other key is compared by its toString text.
				if (ka instanceof Comparable) {
					return ((Comparable) ka).compareTo(kb);
				}
				return ka.toString().compareTo(kb.toString());
			}
		};
		// Collections.sort is stable, and the reversed comparator still treats equal keys as
		// equal. Rows with equal keys therefore keep their current relative order in both
		// directions.
		Collections.sort(order, ascending ? comparator : Collections.reverseOrder(comparator));

		List<T> rows = model.getRows();
		// The reordered rows are collected first, because the indices in order point into rows,
		// which is cleared next.
		List<T> sorted = new ArrayList<T>();
		for (int i : order) {
			sorted.add(rows.get(i));
		}
		rows.clear();
		rows.addAll(sorted);
		// The reordered list goes back through the wrapped model's setRows, not just left in
		// place.
		model.setRows(rows);
	}

	/**
	 * From here on each method forwards unchanged, so listeners added through the wrapper are
	 * registered on the wrapped model.
	 */
	@Override
	public int getRowCount() {
		return model.getRowCount();
	}

	@Override
	public int getColumnCount() {
		return model.getColumnCount();
	}

	@Override
	public String getColumnName(int columnIndex) {
		return model.getColumnName(columnIndex);
	}

	@Override
	public Class<?> getColumnClass(int columnIndex) {
		return model.getColumnClass(columnIndex);
	}

	@Override
	public boolean isCellEditable(int rowIndex, int columnIndex) {
		return model.isCellEditable(rowIndex, columnIndex);
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		return model.getValueAt(rowIndex, columnIndex);
	}

	@Override
	public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
		model.setValueAt(aValue, rowIndex, columnIndex);
	}

	@Override
	public void addTableModelListener(TableModelListener l) {
		model.addTableModelListener(l);
	}

	@Override
	public void removeTableModelListener(TableModelListener l) {
		model.removeTableModelListener(l);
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

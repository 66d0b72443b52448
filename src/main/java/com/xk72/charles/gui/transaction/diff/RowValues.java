/*
 * Snapshots table rows as arrays of cell values so rows can be compared and hashed by content. Two
 * RowValues are equal exactly when their arrays match element by element under Arrays.equals, and
 * the hash is built from the same values.
 */
package com.xk72.charles.gui.transaction.diff;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.table.TableModel;

public class RowValues {

	public static List<RowValues> snapshotRows(TableModel model) {
		List<RowValues> rows = new ArrayList<RowValues>();
		// The row count is read once, before the loop starts.
		for (int r = 0, cnt = model.getRowCount(); r < cnt; r++) {
			rows.add(new RowValues(r, model));
		}
		return rows;
	}

	private final Object[] values;

	public RowValues(int row, TableModel model) {
		int columns = model.getColumnCount();
		values = new Object[columns];
		for (int i = 0; i < columns; i++) {
			// Cell objects are captured here; the model is not consulted again.
			values[i] = model.getValueAt(row, i);
		}
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Wraps hashValues in the prime-31 form, so equal arrays give equal hashes. For [a, null]
		// the inner hash is 31*(31+a.hashCode()) + 0.
		result = prime * result + hashValues(values);
		return result;
	}

	public static int hashValues(Object[] values) {
		if (values == null)
			return 0;
		int hash = 1;
		for (Object o : values) {
			hash = 31 * hash + (o == null ? 0 : o.hashCode());
		}
		return hash;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// An exact class check, so a subclass instance never equals a RowValues.
		if (getClass() != obj.getClass())
			return false;
		RowValues other = (RowValues) obj;
		if (!Arrays.equals(values, other.values))
			return false;
		return true;
	}

}

/*
 * A base table model over a List of row objects. Each change to the list marks the model dirty and
 * fires the matching Swing table event. Subclasses supply the columns and newRow. The row helpers
 * rely on ordering rules: removal goes from the highest index down, and moves walk in the
 * direction of travel, so that indices still to be handled stay valid.
 */
package com.xk72.charles.gui.lib;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.table.AbstractTableModel;

public abstract class AbstractRowsTableModel<T> extends AbstractTableModel implements Dirtyable, RowTableModel<T> {

    protected List<T> rows;
    protected boolean dirty;

    public AbstractRowsTableModel() {
        this(new ArrayList<T>());
    }

    public AbstractRowsTableModel(List<T> rows) {
        // The given list is kept by reference, so outside changes to it bypass the dirty flag and
        // table events.
        this.rows = rows;
    }

    public final int getRowCount() {
        return rows.size();
    }

    public abstract T newRow();

    public int addRow(T item) {
        rows.add(item);
        setDirty();
        // The new row is always the last index, so insertion is reported for that single index.
        fireTableRowsInserted(rows.size() - 1, rows.size() - 1);
        return rows.size() - 1;
    }

    public boolean isRemovable(int row) {
        return true;
    }

    public final void removeRows(int[] selectedRows, final int[] rowsToRemove) {
        // Sorts the caller's array in place.
        Arrays.sort(rowsToRemove);

        // Removes from the highest index down. For [1,3], row 3 goes first and index 1 is still
        // correct, whereas going upward would shift the old row 3 to index 2. Indices outside
        // 0..size-1 are skipped.
        for (int i = rowsToRemove.length - 1; i >= 0; i--) {
            final int rowToRemove = rowsToRemove[i];
            if ((rowToRemove >= 0) && (rowToRemove < rows.size())) {
                removeRow(rowToRemove);
            }
        }
    }

    public void removeRow(int toRemove) {
        rows.remove(toRemove);
        setDirty();
        fireTableRowsDeleted(toRemove, toRemove);
    }

    public final List<T> getRows() {
        return rows;
    }

    public final void setRows(List<T> rows) {
        this.rows = rows;
        setDirty();
        fireTableDataChanged();
    }

    public final T getRowAt(int i) {
        // An index at or past the end gives null instead of an exception.
        if (i < rows.size()) {
            return rows.get(i);
        } else {
            return null;
        }
    }

    public void setRowAt(int i, T item) {
        if (i < rows.size()) {
            rows.set(i, item);
            setDirty();
            fireTableRowsUpdated(i, i);
        }
    }

    /**
     * Sorts toMove in place, rewrites its entries with each row's new index and returns the same
     * array, so callers can reselect the rows.
     */
    public int[] moveRows(int[] toMove, int distance) {
        Arrays.sort(toMove);

        // Moving up walks the rows in ascending order, and the first row that cannot move stops
        // the loop. For example, [0,2] by -1: row 0 clamps to 0, so the loop breaks and row 2
        // stays where it is.
        if (distance < 0) {
            for (int i = 0; i < toMove.length; i++) {
                int r = toMove[i];
                int nr = Math.max(r + distance, 0);
                if (nr == r) {
                    break;
                }

                final T row = rows.remove(r);
                rows.add(nr, row);

                toMove[i] = nr;
            }
        } else {
            // Moving down walks in descending order and clamps to the last index. For example,
            // [3,4] by +1 in five rows: row 4 clamps to 4 and the loop stops.
            for (int i = toMove.length - 1; i >= 0; i--) {
                int r = toMove[i];
                int nr = Math.min(r + distance, rows.size() - 1);
                if (nr == r) {
                    break;
                }

                final T row = rows.remove(r);
                rows.add(nr, row);

                toMove[i] = nr;
            }
        }

        // The model is marked dirty and a full data change is fired even when no row moved.
        setDirty();
        fireTableDataChanged();

        return toMove;
    }

    @Override
    public boolean isDirty() {
        return dirty;
    }

    @Override
    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    public void setDirty() {
        setDirty(true);
    }
}

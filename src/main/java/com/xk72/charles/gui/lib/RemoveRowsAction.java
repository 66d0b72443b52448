/*
 * Deletes the selected table rows that the model reports as removable. It then restores the
 * selection on the surviving rows, shifted down by the number of removed rows that were above each
 * one.
 */
package com.xk72.charles.gui.lib;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;

class RemoveRowsAction extends AbstractAction {

    final JTable table;

    RemoveRowsAction(String title, JTable table) {
        super(title);
        this.table = table;
    }

    public void actionPerformed(ActionEvent event) {
        // Any open cell edit is stopped before rows are deleted, so that the edit does not apply
        // to a row that has moved.
        TableCellEditor ed = table.getCellEditor();
        if (ed != null) {
            ed.stopCellEditing();
        }

        int[] rows = table.getSelectedRows();

        int[] didRemove = null;
        int didRemoveCount = 0;

        // A filtered array is built only once the first non-removable row appears, copying the
        // removable rows before it. For example, rows [1,2,3] with row 2 fixed: at i=1 the array
        // takes [1], and row 3 is added later, giving [1,3].
        for (int i = 0; i < rows.length; i++) {
            if (((RowTableModel) table.getModel()).isRemovable(rows[i])) {
                if (didRemove != null) {
                    didRemove[didRemoveCount++] = rows[i];
                }
            } else {
                if (didRemove == null) {
                    didRemove = new int[rows.length - 1];
                    System.arraycopy(rows, 0, didRemove, 0, i);
                    didRemoveCount = i;
                }
            }
        }

        if (didRemove == null) {
            didRemove = rows;
        } else {
            // Trims the array to the rows actually kept, for example from length 2 down to 1 when
            // only one row is removable.
            if (didRemoveCount < didRemove.length) {
                int[] trimmed = new int[didRemoveCount];
                System.arraycopy(didRemove, 0, trimmed, 0, didRemoveCount);
                didRemove = trimmed;
            }
        }

        if (didRemove.length > 0) {
            int[] oldSelection =
                    table.getSelectedRows();

            table.clearSelection();

            ((RowTableModel) table.getModel()).removeRows(rows, didRemove);

            // reselect the surviving rows at their shifted positions
            for (int row : oldSelection) {
                boolean select = true;
                int newSelection = row;
                // For example, with the selection [1,3,5] and rows [1,3] removed, 1 and 3 are
                // dropped and 5 is reselected at 3.
                for (int d : didRemove) {
                    if (d == row) {
                        select = false;
                        break;
                    }
                    if (d < row) {
                        newSelection--;
                    }
                }

                if (select) {
                    table.changeSelection(newSelection, 0, true, false);
                }
            }
        }
    }
}

/*
 * Moves the selected rows of a table one place down through the model's moveRows, then reselects
 * them at the indices it returns.
 */
package com.xk72.charles.gui.lib;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JTable;

class MoveRowsDownAction extends AbstractAction {

    final JTable table;

    MoveRowsDownAction(JTable table) {
        this.table = table;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        int[] toMove = table.getSelectedRows();

        // moveRows sorts the array and rewrites it with the new indices, so the result already
        // holds the positions to reselect.
        int[] selectionAfterMove =
                ((RowTableModel) table.getModel()).moveRows(toMove, 1);

        // The old selection is cleared first, so that only the moved rows end up selected.
        table.getSelectionModel().clearSelection();

        for (int index : selectionAfterMove) {
            table.getSelectionModel().addSelectionInterval(index, index);
        }
    }
}

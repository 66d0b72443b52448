/*
 * Moves the selected rows of a table one place up through the model's moveRows, then reselects
 * them at the indices it returns.
 */
package com.xk72.charles.gui.lib;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JTable;

class MoveRowsUpAction extends AbstractAction {

    final JTable table;

    MoveRowsUpAction(JTable table) {
        this.table = table;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        int[] toMove = table.getSelectedRows();

        // moveRows sorts the array and replaces each entry with the row's new index.
        int[] selectionAfterMove =
                ((RowTableModel) table.getModel()).moveRows(toMove, -1);

        // The old selection is cleared first, so that only the moved rows stay selected.
        table.getSelectionModel().clearSelection();

        for (int index : selectionAfterMove) {
            table.getSelectionModel().addSelectionInterval(index, index);
        }
    }
}

/*
 * Removes the selected certificate rows whose table model allows it. Each selected view index is
 * converted to a model index before the check, so sorting the table does not change which rows are
 * tested. Rows the model refuses are left out, and removeRows is never called when no row
 * qualifies.
 */
package com.xk72.charles.gui.settings;

import com.xk72.charles.gui.lib.RowTableModel;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JTable;

/**
 * Removes the selected rows of the certificates table that can be removed.
 */
class RemoveAction extends AbstractAction {
    final ServerSSLCertificatesSettingsPanel panel;
    final JTable table;

    RemoveAction(final ServerSSLCertificatesSettingsPanel panel, final String name, final JTable table) {
        super(name);
        this.panel = panel;
        this.table = table;
    }

    @Override
    public void actionPerformed(final ActionEvent e) {
        final RowTableModel<?> model = (RowTableModel<?>) table.getModel();
        final int[] selected = table.getSelectedRows();
        final List<Integer> removable = new ArrayList<Integer>();
        for (final int viewRow : selected) {
            // With the table sorted, view row 0 may be model row 3, and the model only knows model
            // indices.
            final int row = table.convertRowIndexToModel(viewRow);
            if (model.isRemovable(row)) {
                removable.add(row);
            }
        }
        // The list is copied into an int array because removeRows takes int arrays.
        final int[] rows = new int[removable.size()];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = removable.get(i);
        }
        if (rows.length > 0) {
            model.removeRows(selected, rows);
        }
    }
}

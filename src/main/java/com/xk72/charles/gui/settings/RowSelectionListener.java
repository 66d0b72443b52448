/*
 * Reacts to rows being inserted into the certificate table model by focusing the table and
 * selecting the inserted rows; other event types are ignored.
 */
package com.xk72.charles.gui.settings;

import javax.swing.JTable;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

class RowSelectionListener
        implements TableModelListener {

    final JTable table;
    final ServerSSLCertificatesSettingsPanel panel;

    RowSelectionListener(ServerSSLCertificatesSettingsPanel panel, final JTable table) {
        this.panel = panel;
        this.table = table;
    }

    @Override
    public void tableChanged(final TableModelEvent e) {
        if (e.getType() == TableModelEvent.INSERT) {
            table.grabFocus();
            // This replaces any earlier selection; inserting a single row at index 5 gives first
            // and last row 5, so only that row is selected.
            table.getSelectionModel().setSelectionInterval(e.getFirstRow(),
                    e.getLastRow());
        }
    }
}

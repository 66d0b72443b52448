/*
 * Re-evaluates a button's enabled state after any change to the table model, using the panel's
 * removable-selection check; SelectionButtonListener handles changes to the selection alone.
 */
package com.xk72.charles.gui.settings;

import javax.swing.JButton;
import javax.swing.JTable;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

class TableChangeButtonListener
        implements TableModelListener {

    final JButton button;
    final JTable table;
    final ServerSSLCertificatesSettingsPanel panel;

    TableChangeButtonListener(ServerSSLCertificatesSettingsPanel panel, JButton button, JTable table) {
        this.panel = panel;
        this.button = button;
        this.table = table;
    }

    @Override
    public void tableChanged(TableModelEvent e) {
        button.setEnabled(ServerSSLCertificatesSettingsPanel.hasRemovableSelection(table));
    }
}

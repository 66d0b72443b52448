/*
 * Enables or disables a button according to whether the table's current selection can be removed,
 * using the panel's static hasRemovableSelection check whenever the selection changes.
 */
package com.xk72.charles.gui.settings;

import javax.swing.JButton;
import javax.swing.JTable;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class SelectionButtonListener
        implements ListSelectionListener {

    final JButton button;
    final JTable table;
    final ServerSSLCertificatesSettingsPanel panel;

    SelectionButtonListener(ServerSSLCertificatesSettingsPanel panel, JButton button, JTable table) {
        this.panel = panel;
        this.button = button;
        this.table = table;
    }

    @Override
    public void valueChanged(ListSelectionEvent e) {
        // Adjusting events keep arriving during a mouse drag; acting only on the final one
        // recomputes the state once per completed change.
        if (!e.getValueIsAdjusting())
            button.setEnabled(ServerSSLCertificatesSettingsPanel.hasRemovableSelection(table));
    }
}

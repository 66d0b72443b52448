/*
 * When a protocol row is selected, loads its config into the external proxy panel and then
 * refreshes the form from it.
 */
package com.xk72.charles.gui.settings;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class ProtocolSelectionListener implements ListSelectionListener {
    final ExternalProxySettingsPanel panel;

    ProtocolSelectionListener(ExternalProxySettingsPanel panel) {
        this.panel = panel;
    }

    public void valueChanged(final ListSelectionEvent e) {
        // Skips events fired while the selection is still adjusting, and skips the -1 of an empty
        // selection.
        if (!e.getValueIsAdjusting()) {
            final int row = panel.protocolsTable.getSelectedRow();
            if (row != -1) {
                panel.loadConfig(row);
                panel.updateForm();
            }
        }
    }
}

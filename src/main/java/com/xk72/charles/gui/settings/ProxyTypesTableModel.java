/*
 * Table model behind the external proxy protocol list, with one row per scheme. Column 0 is an
 * editable active flag read from and written to the panel's configs entry. Column 1 is the
 * read-only protocol label.
 */
package com.xk72.charles.gui.settings;

import javax.swing.table.AbstractTableModel;

class ProxyTypesTableModel extends AbstractTableModel {

    final ExternalProxySettingsPanel panel;

    public ProxyTypesTableModel(ExternalProxySettingsPanel panel) {
        this.panel = panel;
    }

    @Override
    public int getColumnCount() {
        return 2;
    }

    @Override
    public int getRowCount() {
        return ExternalProxySettingsPanel.schemes.length;
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        switch (columnIndex) {
            // active
            case 0:
                // Needs configs[rowIndex] to have been filled by the panel's
                // setPanelConfiguration, since the active flag is read from that entry.
                return panel.configs[rowIndex].isActive() ? Boolean.TRUE : Boolean.FALSE;

            // name
            case 1:
                return ExternalProxySettingsPanel.protocolLabels[rowIndex];
        }
        return null;
    }

    @Override
    public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
        if (columnIndex == 0) {
            // Edits go straight into the panel's configs entry, so toggling the flag needs no
            // separate step to reach configs.
            panel.configs[rowIndex].setActive((Boolean) aValue);
        }
    }

    @Override
    public Class<?> getColumnClass(int columnIndex) {
        switch (columnIndex) {
            // active
            case 0:
                return Boolean.class;

            // name
            case 1:
                return String.class;
        }
        return null;
    }

    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        return columnIndex == 0;
    }
}

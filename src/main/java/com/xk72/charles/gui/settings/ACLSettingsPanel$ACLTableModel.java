/*
 * A one-column, always-editable model over IPRange rows: each cell shows a row's range text, and
 * an edit is parsed into a new IPRange that replaces the row. Text that fails to parse leaves the
 * row unchanged and shows the parser's message in an error dialog parented on the settings panel.
 */
package com.xk72.charles.gui.settings;

import com.xk72.charles.gui.lib.AbstractRowsTableModel;
import com.xk72.charles.gui.lib.ExtendedJOptionPane;
import com.xk72.charles.lib.IPRange;

import javax.swing.JOptionPane;

/**
 * The allowed IP ranges, one editable column; text that is not a valid range is refused.
 */
class ACLSettingsPanel$ACLTableModel extends AbstractRowsTableModel<IPRange> {
    final ACLSettingsPanel panel;

    ACLSettingsPanel$ACLTableModel(final ACLSettingsPanel panel) {
        this.panel = panel;
    }

    @Override
    public IPRange newRow() {
        // A row added through the table starts as a default IPRange until the user types a range
        // into it.
        return new IPRange();
    }

    @Override
    public int getColumnCount() {
        return 1;
    }

    @Override
    public String getColumnName(final int column) {
        return "IP Range";
    }

    @Override
    public Class<?> getColumnClass(final int column) {
        return String.class;
    }

    @Override
    public boolean isCellEditable(final int row, final int column) {
        return true;
    }

    @Override
    public Object getValueAt(final int row, final int column) {
        return getRowAt(row).getRange();
    }

    @Override
    public void setValueAt(final Object value, final int row, final int column) {
        try {
            // The text is trimmed before parsing, so leading and trailing spaces are accepted.
            setRowAt(row, IPRange.parseRange(((String) value).trim()));
        } catch (IPRange.IPRangeFormatException e) {
            ExtendedJOptionPane.showMessage(panel, e.getMessage(), "Access Control", JOptionPane.ERROR_MESSAGE);
        }
    }
}

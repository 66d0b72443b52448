/*
 * Renders Boolean cells as a centred Yes or No over the row highlight from
 * HighlightTableCellRenderer; any other value, including null, gives an empty cell.
 */
package com.xk72.charles.gui.session.tables;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.SwingConstants;

/**
 * Shows Boolean values as Yes or No.
 */
public class YesNoTableCellRenderer extends HighlightTableCellRenderer {

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        // Called first so its highlight background is kept while the text is replaced below.
        super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        if (value instanceof Boolean) {
            setText((Boolean) value ? "Yes" : "No");
        } else {
            setText(null);
        }
        setHorizontalAlignment(SwingConstants.CENTER);
        return this;
    }
}

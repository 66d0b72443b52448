/*
 * Renders response codes right-aligned over the row highlight painted by
 * HighlightTableCellRenderer, writing the code as text only when the value is a positive Integer.
 */
package com.xk72.charles.gui.session.tables;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.SwingConstants;

/**
 * Shows a response code; 0 (no response yet) is left blank.
 */
public class ResponseCodeTableCellRenderer extends HighlightTableCellRenderer {

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        if (value instanceof Integer && (Integer) value > 0) {
            setText(value.toString());
        } else {
            // Zero, negative, null and non-Integer values all give an empty cell.
            setText(null);
        }
        setHorizontalAlignment(SwingConstants.RIGHT);
        return this;
    }
}

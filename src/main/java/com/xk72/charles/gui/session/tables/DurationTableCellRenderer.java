/*
 * Renders Long cell values as right-aligned durations formatted by the configured value formatter.
 * Any other value, null included, leaves the cell text empty. The parent renderer runs first so
 * that this text and alignment replace whatever it set.
 */
package com.xk72.charles.gui.session.tables;

import com.xk72.charles.lib.ConfiguredValueFormatter;
import com.xk72.charles.lib.ValueFormatter;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.SwingConstants;

public class DurationTableCellRenderer extends HighlightTableCellRenderer {
    private final ValueFormatter formatter = new ConfiguredValueFormatter();

    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        if (value instanceof Long) {
            Long duration = (Long) value;
            this.setText(formatter.formatDuration(duration));
            this.setHorizontalAlignment(SwingConstants.RIGHT);
        } else {
            this.setText(null);
        }
        return this;
    }
}

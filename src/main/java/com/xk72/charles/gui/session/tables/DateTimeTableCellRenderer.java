/*
 * Renders Date cells as a right-aligned time string through the configured formatter and offers
 * the full date and time as a tooltip. The renderer stores the last Date it drew in a field that
 * getToolTipText reads, so the tooltip reflects whichever cell was rendered most recently.
 */
package com.xk72.charles.gui.session.tables;

import com.xk72.charles.lib.ConfiguredValueFormatter;
import com.xk72.charles.lib.ValueFormatter;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.util.Date;

import javax.swing.JTable;
import javax.swing.SwingConstants;

public class DateTimeTableCellRenderer extends HighlightTableCellRenderer {
    private final ValueFormatter formatter = new ConfiguredValueFormatter();
    private Date currentValue;

    public Component getTableCellRendererComponent(JTable table,
                                                   Object value,
                                                   boolean isSelected,
                                                   boolean hasFocus,
                                                   int row,
                                                   int column) {
        // The parent runs first so that the text and alignment set below take precedence over
        // whatever it set.
        super.getTableCellRendererComponent(table,
                value,
                isSelected,
                hasFocus,
                row,
                column);
        if (value instanceof Date) {
            this.setText(formatter.formatTime((Date) value));
            this.setHorizontalAlignment(SwingConstants.RIGHT);
            currentValue = (Date) value;
        } else {
            // Non-Date values, null included, show an empty cell.
            this.setText(null);
        }
        return this;
    }

    public String getToolTipText(MouseEvent evt) {
        if (currentValue != null) {
            return formatter.formatDateTime(currentValue);
        }
        return null;
    }
}

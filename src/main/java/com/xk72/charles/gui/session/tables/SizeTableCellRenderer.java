/*
 * Renders SizeValue cells as right-aligned sizes through the configured formatter, reading the
 * long held by the wrapper. Any other value, null included, clears the text. The parent renderer
 * is called first so that this text and alignment replace what it set.
 */
package com.xk72.charles.gui.session.tables;

import com.xk72.charles.lib.ConfiguredValueFormatter;
import com.xk72.charles.lib.ValueFormatter;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.SwingConstants;

public class SizeTableCellRenderer extends HighlightTableCellRenderer {
    private final ValueFormatter formatter = new ConfiguredValueFormatter();

    public Component getTableCellRendererComponent(JTable table,
                                                   Object value,
                                                   boolean isSelected,
                                                   boolean hasFocus,
                                                   int row,
                                                   int column) {
        super.getTableCellRendererComponent(table,
                value,
                isSelected,
                hasFocus,
                row,
                column);

        // Sizes must arrive wrapped in SizeValue, so a raw Long in this column is not treated as a
        // size and shows blank.
        if (value instanceof SizeValue) {
            SizeValue szv = (SizeValue) value;
            this.setText(formatter.formatSize(szv.getSize()));
            this.setHorizontalAlignment(SwingConstants.RIGHT);
        } else {
            this.setText(null);
        }
        return this;
    }
}

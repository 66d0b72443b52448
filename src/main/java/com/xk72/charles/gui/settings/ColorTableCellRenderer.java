/*
 * Renders a Color cell by reusing one ColorLabel: the label is given the cell's colour and, behind
 * it, the table's selection or normal background, so the swatch sits on the row's usual
 * background.
 */
package com.xk72.charles.gui.settings;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.TableCellRenderer;

/**
 * Shows a highlight colour in the categories table as a swatch.
 */
class ColorTableCellRenderer implements TableCellRenderer {
    final HighlightSettingsPanel panel;
    private final HighlightSettingsPanel$ColorLabel label = new HighlightSettingsPanel$ColorLabel();

    ColorTableCellRenderer(HighlightSettingsPanel panel) {
        this.panel = panel;
        label.setHorizontalAlignment(SwingConstants.CENTER);
        label.setOpaque(true);
    }

    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        label.setColor((Color) value);
        // Set on every call because the one label serves every cell; otherwise a selected row's
        // background would carry over.
        label.setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
        return label;
    }
}

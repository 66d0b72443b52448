package com.xk72.charles.gui.session.tables;

import com.xk72.charles.gui.session.HighlightManager;
import com.xk72.charles.model.ModelNode;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Paints unselected rows in the highlight colour of the row's node, if it has one.
 */
public class HighlightTableCellRenderer extends DefaultTableCellRenderer {

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        // The background is reset first, because the default renderer keeps an explicit background.
        setBackground(null);
        // Selected rows keep the selection colours the default renderer sets.
        super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        // Rows past the end come from column sizing with a placeholder value.
        if (!isSelected && row >= 0 && row < table.getRowCount()) {
            // Column -1 of the model gives the row's node.
            Object node = table.getModel().getValueAt(table.convertRowIndexToModel(row), -1);
            if (node instanceof ModelNode) {
                // The property is cast to Color. Rows without it keep the table's normal
                // background.
                Color color = (Color) ((ModelNode) node).getProperty(HighlightManager.HIGHLIGHT_COLOR_PROPERTY);
                if (color != null) {
                    setBackground(color);
                }
            }
        }
        // Returns the renderer itself, so subclasses set their text on the same component.
        return this;
    }
}

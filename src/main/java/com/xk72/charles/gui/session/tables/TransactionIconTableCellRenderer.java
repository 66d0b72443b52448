/*
 * Draws a centred icon for model node cells, chosen by the icon resolver, with no text or border.
 * A node without an icon name gets the generic icon, and a value that is not a node clears the
 * icon.
 */
package com.xk72.charles.gui.session.tables;

import com.xk72.charles.gui.ModelNodeIconResolver;
import com.xk72.charles.gui.lib.IconLoader;
import com.xk72.charles.model.ModelNode;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.SwingConstants;

public class TransactionIconTableCellRenderer extends HighlightTableCellRenderer {
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        if (value instanceof ModelNode) {
            String icon = ModelNodeIconResolver.getIconName((ModelNode) value);
            if (icon != null) {
                setIcon(IconLoader.loadIcon(icon, table));
            } else {
                setIcon(IconLoader.loadIcon("generic", table));
            }
        } else {
            this.setIcon(null);
        }
        // Text and border are reset after the parent call, so the cell shows only the icon
        // whatever the parent set.
        setText(null);
        setBorder(null);
        this.setHorizontalAlignment(SwingConstants.CENTER);
        return this;
    }

}

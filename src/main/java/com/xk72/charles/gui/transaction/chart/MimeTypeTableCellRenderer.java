/*
 * Draws a MIME type cell with a matching icon. The base transaction renderer sets the text and
 * colours first. A string containing '/' then gets the icon looked up for that type, or the
 * "generic" icon when none is found. Any other value gets no icon.
 */
package com.xk72.charles.gui.transaction.chart;

import com.xk72.charles.gui.ModelNodeIconResolver;
import com.xk72.charles.gui.lib.IconLoader;
import com.xk72.charles.gui.transaction.lib.TransactionTableCellRenderer;

import java.awt.Component;

import javax.swing.JTable;

public class MimeTypeTableCellRenderer extends TransactionTableCellRenderer {

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean selected, boolean focused, int row, int col) {
        // The superclass call comes first, so the icon set here is not overwritten on the shared
        // renderer component.
        super.getTableCellRendererComponent(table, value, selected, focused, row, col);
        if(value instanceof String) {
            String mimeType = (String) value;
            // For example, "text/html" gets a looked-up icon, while a label with no slash gets
            // none.
            if(mimeType.indexOf('/') != -1) {
                String iconName = ModelNodeIconResolver.lookupIcon(mimeType);
                if(iconName != null) {
                    this.setIcon(IconLoader.loadIcon(iconName, table));
                } else {
                    this.setIcon(IconLoader.loadIcon("generic", table));
                }
            } else {
                // The icon is cleared because the renderer component is reused for every cell, and
                // an icon from the previous cell would otherwise remain.
                this.setIcon(null);
            }
        } else {
            this.setIcon(null);
        }
        return this;
    }

}

/*
 * Wraps another table cell renderer so that certificate cells with no value show a red placeholder
 * label, while cells that hold a value render normally through the wrapped renderer.
 */
package com.xk72.charles.gui.settings;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

class CertificateCellRenderer implements TableCellRenderer {
    final ClientSSLCertificatesSettingsPanel panel;
    final TableCellRenderer renderer;

    CertificateCellRenderer(ClientSSLCertificatesSettingsPanel panel, TableCellRenderer original) {
        this.panel = panel;
        this.renderer = original;
    }

    @Override
    public Component getTableCellRendererComponent(final JTable table, final Object value,
                                                   final boolean isSelected, final boolean hasFocus, final int row, final int column) {
        if (value == null) {
            // A null value is swapped for placeholder text before delegating, so the wrapped
            // renderer never receives null here.
            final Component c = this.renderer.getTableCellRendererComponent(table, "No Certificate", isSelected, hasFocus, row, column);
            c.setForeground(Color.RED);
            return c;
        }
        final Component c = this.renderer.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        // Clearing the foreground matters when the wrapped renderer hands back one shared
        // component for every cell, as Swing's default renderer does; otherwise the red from an
        // empty row would carry over to later rows.
        c.setForeground(null);
        return c;
    }
}

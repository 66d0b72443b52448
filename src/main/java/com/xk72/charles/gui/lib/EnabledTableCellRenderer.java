/*
 * Wraps an existing table cell renderer so that rendered cells follow the table's enabled state.
 * The static installers replace a table's current default renderer with a wrapper around it. The
 * header installer also registers a TableHeaderRepainter, so header cells redraw when the table's
 * enabled flag changes.
 */
package com.xk72.charles.gui.lib;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

public class EnabledTableCellRenderer implements TableCellRenderer {
    private final TableCellRenderer delegate;

    public EnabledTableCellRenderer(final TableCellRenderer delegate) {
        this.delegate = delegate;
    }

    @Override
    public Component getTableCellRendererComponent(final JTable table, final Object value, final boolean isSelected, final boolean hasFocus, final int row, final int column) {
        final Component component = delegate.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        // This is set on every call because the delegate may hand back the same component for many
        // cells.
        component.setEnabled(table.isEnabled());
        return component;
    }

    public static void installRenderer(final JTable table, final Class<?> renderer) {
        final TableCellRenderer defaultRenderer = table.getDefaultRenderer(renderer);
        // If no renderer is registered for that class, the table is left unchanged.
        if (defaultRenderer != null) {
            table.setDefaultRenderer(renderer, new EnabledTableCellRenderer(defaultRenderer));
        }
    }

    public static void installHeaderRenderer(final JTable table) {
        if (table.getTableHeader() != null) {
            final TableCellRenderer defaultRenderer = table.getTableHeader().getDefaultRenderer();
            final EnabledTableCellRenderer headerRenderer = new EnabledTableCellRenderer(defaultRenderer);
            table.getTableHeader().setDefaultRenderer(headerRenderer);
            table.addPropertyChangeListener("enabled", new TableHeaderRepainter(table));
        }
    }
}

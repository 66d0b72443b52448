/*
 * Repaints the table's header on any property change it receives; EnabledTableCellRenderer
 * registers it for the table's enabled property.
 */
package com.xk72.charles.gui.lib;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JTable;

class TableHeaderRepainter implements PropertyChangeListener {
    final JTable table;

    TableHeaderRepainter(final JTable table) {
        this.table = table;
    }

    @Override
    public void propertyChange(final PropertyChangeEvent evt) {
        table.getTableHeader().repaint();
    }
}

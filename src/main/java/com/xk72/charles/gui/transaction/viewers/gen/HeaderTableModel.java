/*
 * Shows a Fields header collection as a two-column Swing table. Each row's name and value are read
 * from the fields by index on every call, so the table follows the fields' current contents.
 */
package com.xk72.charles.gui.transaction.viewers.gen;

import com.xk72.proxy.Fields;

import javax.swing.table.AbstractTableModel;

/**
 * One row per header field: its name, then its value.
 */
class HeaderTableModel extends AbstractTableModel {
    private final Fields fields;

    HeaderTableModel(Fields fields) {
        this.fields = fields;
    }

    @Override
    public int getRowCount() {
        // The row count is read from the fields each time and never cached.
        return fields.getFieldCount();
    }

    @Override
    public int getColumnCount() {
        return 2;
    }

    @Override
    public String getColumnName(int column) {
        return column == 0 ? "Name" : "Value";
    }

    @Override
    public Object getValueAt(int row, int column) {
        return column == 0 ? fields.getFieldName(row) : fields.getFieldValue(row);
    }
}

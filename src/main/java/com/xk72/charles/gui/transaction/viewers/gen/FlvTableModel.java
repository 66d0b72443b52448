package com.xk72.charles.gui.transaction.viewers.gen;

import javax.swing.table.DefaultTableModel;

/**
 * The read-only name/value rows of the FLV viewer.
 */
class FlvTableModel extends DefaultTableModel {
    /**
     * Every cell is read-only.
     */
    @Override
    public boolean isCellEditable(int row, int column) {
        return false;
    }
}

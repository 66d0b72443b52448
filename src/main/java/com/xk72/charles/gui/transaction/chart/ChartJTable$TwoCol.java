package com.xk72.charles.gui.transaction.chart;

import com.xk72.charles.gui.lib.TableUtils;

import javax.swing.table.TableModel;

/**
 * Layout for two-column charts: a fixed first column, with column 1 taking all remaining width.
 */
public class ChartJTable$TwoCol extends ChartJTable {
    public ChartJTable$TwoCol(TableModel dataModel, String savePrefix) {
        super(dataModel, savePrefix);
    }

    @Override
    protected void layoutColumns() {
        TableUtils.setFixedColumnWidth(this, 0, 5);
        TableUtils.setProportionalColumnWidths(this, new int[]{1}, new float[]{1f});
    }
}

package com.xk72.charles.gui.transaction.chart;

import com.xk72.charles.gui.lib.TableUtils;

import javax.swing.table.TableModel;

/**
 * Layout for three-column charts: a narrow fixed index column, with the other two split 20% to
 * 80%.
 */
public class ChartJTable$ThreeCol extends ChartJTable {
    public ChartJTable$ThreeCol(TableModel dataModel, String savePrefix) {
        super(dataModel, savePrefix);
    }

    @Override
    protected void layoutColumns() {
        TableUtils.setFixedColumnWidth(this, 0, 5);
        TableUtils.setProportionalColumnWidths(this, new int[]{1, 2}, new float[]{0.2f, 0.8f});
    }
}

/*
 * Chart model listing transactions in the reverse of ResponseSizeComparator's order, with maxSize
 * for bar scaling and a single footer row showing the summed response size.
 */
package com.xk72.charles.gui.transaction.chart;

import com.xk72.charles.model.Transaction;

import java.util.Collections;

public class ChartSizeTableModel extends AbstractChartTableModel {
    private long totalSize;
    long maxSize;

    private static final String[] HEADERS = new String[]{
            "#", "Resource", "Size"
    };

    private static final Class<?>[] CLASSES = new Class<?>[]{
            Integer.class, Transaction.class, SizeInfo.class
    };

    public ChartSizeTableModel() {
        super(HEADERS, CLASSES, 1);

        info = new SizeInfo(this);
    }

    @Override
    protected void update() {
        Collections.sort(transactions, new ResponseSizeComparator());
        Collections.reverse(transactions);

        int rows = transactions.size();

        // Both figures restart at zero on each update, so an empty selection leaves them 0.
        totalSize = 0;
        maxSize = 0;
        for (int i = 0; i < rows; i++) {
            Transaction t = transactions.get(i);
            long tSize = t.getTotalResponseSize();
            if (tSize > maxSize) maxSize = tSize;
            totalSize += tSize;
        }
    }

    @Override
    protected Object getFooterValueAt(int rowIndex, int columnIndex) {
        switch (columnIndex) {
            case 1:
                return "Total Size";
            case 2:
                // A zero total, from an empty selection or all-empty responses, leaves the footer
                // cell blank instead of showing a formatted zero.
                if (totalSize != 0) {
                    return formatter.formatSize(totalSize);
                }
        }
        return null;
    }
}

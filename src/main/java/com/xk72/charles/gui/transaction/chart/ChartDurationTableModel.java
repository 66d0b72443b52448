/*
 * Chart model that orders transactions in the reverse of DurationComparator's order and records
 * the largest duration in maxDuration, which DurationInfo uses as the bar scale; it has no footer
 * rows.
 */
package com.xk72.charles.gui.transaction.chart;

import com.xk72.charles.model.ModelUtils;
import com.xk72.charles.model.Transaction;

import java.util.Collections;

public class ChartDurationTableModel extends AbstractChartTableModel {
    long maxDuration;

    private static final String[] HEADERS = new String[]{
            "#", "Resource", "Duration"
    };

    private static final Class<?>[] CLASSES = new Class<?>[]{
            Integer.class, Transaction.class, DurationInfo.class
    };

    /**
     * Shared by update() and DurationInfo, so the maximum and each bar's length come from the same
     * measure.
     */
    static long durationOf(Transaction t) {
        return ModelUtils.computeTotalDuration(t, 0L);
    }

    public ChartDurationTableModel() {
        super(HEADERS, CLASSES, 0);

        info = new DurationInfo(this);
    }

    @Override
    protected void update() {
        Collections.sort(transactions, new DurationComparator());
        Collections.reverse(transactions);

        int rows = transactions.size();

        // Reset before the scan, so an empty selection leaves 0.
        maxDuration = 0;
        for (int i = 0; i < rows; i++) {
            long duration = durationOf(transactions.get(i));
            if (duration > maxDuration) maxDuration = duration;
        }
    }

    @Override
    protected Object getFooterValueAt(int rowIndex, int columnIndex) {
        return null;
    }
}

/*
 * Orders transactions by ascending duration as computed by ChartDurationTableModel.durationOf.
 * Because the Comparator is raw, compare casts, and a non-Transaction element throws
 * ClassCastException.
 */
package com.xk72.charles.gui.transaction.chart;

import com.xk72.charles.model.Transaction;

import java.util.Comparator;

class DurationComparator implements Comparator {
    public int compareDurations(Transaction one, Transaction two) {
        long
                oneDur = ChartDurationTableModel.durationOf(one), twoDur = ChartDurationTableModel.durationOf(two);
        // Explicit comparisons are used instead of subtracting, because a long difference cast to
        // int could overflow and flip the sign.
        if(oneDur < twoDur) {
            return -1;
        }
        if(oneDur > twoDur) {
            return 1;
        }
        return 0;
    }

    @Override
    public int compare(Object o1, Object o2) {
        return this.compareDurations((Transaction) o1, (Transaction) o2);
    }
}

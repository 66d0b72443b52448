/*
 * Holds one slice of a transaction's request or response flow: the direction, the start and end
 * times, and the byte count. The natural order is ascending start time, and buckets with equal
 * starts compare equal.
 */
package com.xk72.charles.gui.transaction.chart;

import com.xk72.charles.model.Transaction;

class FlowBucket implements Comparable {
    public final Transaction transaction;
    public final ChartFlowTableModel.FlowType flowType;
    public final long start, end, bytes;


    public FlowBucket(Transaction transaction, ChartFlowTableModel.FlowType flowType, long start, long end, long bytes) {
        this.transaction = transaction;
        this.flowType = flowType;
        this.start = start;
        this.end = end;
        this.bytes = bytes;
    }

    public int compareStart(FlowBucket other) {
        // Long.compare avoids the overflow that subtracting the two start times could cause.
        return Long.compare(start, other.start);
    }

    @Override
    public int compareTo(Object obj) {
        // The cast means comparing against anything other than a FlowBucket throws
        // ClassCastException.
        return this.compareStart((FlowBucket) obj);
    }
}

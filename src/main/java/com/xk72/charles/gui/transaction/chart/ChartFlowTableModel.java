/*
 * Chart model with one row per flow interval rather than per transaction: update() expands each
 * transaction's request and response flow TimeRanges into FlowBuckets, sorts them, and tracks the
 * overall span from the earliest start to the latest end. Row lookups read buckets under the same
 * transactions lock the base class uses, with column 2 refilling one shared FlowInfo. A single
 * footer row reports the total span, followed by an ellipsis while any transaction is unfinished.
 */
package com.xk72.charles.gui.transaction.chart;

import com.xk72.charles.model.Flow;
import com.xk72.charles.model.TimeRange;
import com.xk72.charles.model.Transaction;

import java.util.ArrayList;
import java.util.Collections;

public class ChartFlowTableModel extends AbstractChartTableModel {
    private static final int MAX_BUCKETS = 1024;

    /**
     * Which side of the transaction a bucket's bytes flowed on.
     */
    public enum FlowType {
        REQUEST, RESPONSE
    }

    private FlowInfo flowInfo = new FlowInfo(this);
    /**
     * True when the last update found a transaction without an end time, in which case the span
     * runs to the current clock.
     */
    private boolean active;

    long start;
    long end;

    private ArrayList<FlowBucket> buckets = new ArrayList<FlowBucket>();
    private final StringBuilder buf = new StringBuilder();

    private static final String[] HEADERS = new String[]{
            "#", "Resource", "Activity"
    };

    private static final Class<?>[] CLASSES = new Class<?>[]{
            Integer.class, Transaction.class, FlowInfo.class
    };

    public ChartFlowTableModel() {
        super(HEADERS, CLASSES, 1);
    }

    @Override
    protected void update() {
        int rows = transactions.size();

        boolean incomplete = false;

        // Sentinels: with no transactions start stays Long.MAX_VALUE and end 0, which is why the
        // footer checks that the list is non-empty.
        start = Long.MAX_VALUE;
        end = 0;

        // Capacity is trimmed when the list exceeded MAX_BUCKETS before or after refilling.
        int capacity = buckets.size();
        buckets.clear();

        for (int i = 0; i < rows; i++) {
            Transaction t = transactions.get(i);

            if (t.getEndTime() == null) {
                incomplete = true;
            } else {
                if (t.getEndTime().getTime() > end) {
                    end = t.getEndTime().getTime();
                }
            }

            if (t.getStartTime().getTime() < start) {
                start = t.getStartTime().getTime();
            }

            // Each transaction contributes one bucket per TimeRange, its request ones added before
            // its response ones, ahead of the final sort.
            addBuckets(t, FlowType.REQUEST, t.getRequestFlow());
            addBuckets(t, FlowType.RESPONSE, t.getResponseFlow());
        }

        if (capacity > MAX_BUCKETS || buckets.size() > MAX_BUCKETS) {
            buckets.trimToSize();
        }

        if (incomplete) {
            active = true;
            end = System.currentTimeMillis();
        } else {
            active = false;
        }

        Collections.sort(buckets);
    }

    private void addBuckets(Transaction t, FlowType type, Flow f) {
        for (TimeRange datum : f.getData()) {
            buckets.add(new FlowBucket(t, type, datum.start, datum.end, datum.duration));
        }
    }

    @Override
    public int getRowCount() {
        // Row count follows buckets, not transactions, so one transaction can occupy several rows.
        return buckets.size() + footerRows;
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        if (rowIndex < 0) {
            return null;
        }

        synchronized (transactions) {
            if (rowIndex < buckets.size()) {
                switch (columnIndex) {
                    case 0:
                        return (rowIndex + 1);
                    case 1:
                        return buckets.get(rowIndex).transaction;
                    case 2:
                        flowInfo.setEntry(buckets.get(rowIndex));
                        return flowInfo;
                }
                return null;
            }
            return getFooterValueAt(rowIndex - buckets.size(), columnIndex);
        }
    }

    @Override
    protected Object getFooterValueAt(int rowIndex, int columnIndex) {
        switch (columnIndex) {
            case 1:
                return "Total Duration";
            case 2:
                if (transactions.size() > 0) {
                    buf.setLength(0);
                    // The shared buf is cleared first because it is reused on every call. Example:
                    // starts 1000 and 1500 with ends 2000 and 2600 give 1600 ms.
                    formatter.appendDurationCompact(buf, end - start);
                    if (active) {
                        buf.append("\u2026");
                    }
                    return buf.toString();
                }
        }
        return null;
    }
}

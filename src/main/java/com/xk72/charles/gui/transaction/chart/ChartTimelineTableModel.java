/*
 * Chart model that orders transactions by start time and records the earliest start and latest
 * end, exposed through getMinStart and getMaxEnd, as the shared time axis. If any transaction
 * lacks an end time the axis ends at the current time and the footer's total duration gets an
 * ellipsis.
 */
package com.xk72.charles.gui.transaction.chart;

import com.xk72.charles.model.Transaction;
import com.xk72.charles.model.TransactionStartTimeComparator;

import java.util.Collections;
import java.util.Date;

public class ChartTimelineTableModel extends AbstractChartTableModel {
    Date minStart;
    Date maxEnd;
    /**
     * Set only at the end of update(); the local of the same name collects the flag during the
     * scan.
     */
    private boolean active;

    private final StringBuilder buf = new StringBuilder();

    private static final String[] HEADERS = new String[]{
            "#", "Resource", "Timeline"
    };

    private static final Class<?>[] CLASSES = new Class<?>[]{
            Integer.class, Transaction.class, TimelineEntry.class
    };

    public ChartTimelineTableModel() {
        super(HEADERS, CLASSES, 1);

        info = new TimelineEntry(this);
    }

    @Override
    protected void update() {
        Collections.sort(transactions, new TransactionStartTimeComparator());

        int count = transactions.size();

        minStart = null;
        maxEnd = null;

        boolean active = false;
        for (int i = 0; i < count; i++) {
            Transaction t = transactions.get(i);
            Date s = t.getStartTime();

            if (minStart == null || s.before(minStart)) {
                minStart = s;
            }

            if (t.getEndTime() == null) {
                active = true;
            } else {
                if (maxEnd == null || t.getEndTime().after(maxEnd)) {
                    maxEnd = t.getEndTime();
                }
            }
        }

        if (active) {
            // An unfinished transaction extends the axis to now, replacing any recorded end.
            maxEnd = new Date();
            this.active = true;
        } else {
            this.active = false;
        }

        if (minStart == null) {
            minStart = maxEnd;
        }
    }

    @Override
    protected Object getFooterValueAt(int rowIndex, int columnIndex) {
        switch (columnIndex) {
            case 1:
                return "Total Duration";
            case 2:
                // Both bounds are null only when there are no transactions, leaving the cell
                // blank. Example: earliest start 1000 and latest end 4500 give 3500 ms.
                if (minStart != null && maxEnd != null) {
                    buf.setLength(0);
                    formatter.appendDurationCompact(buf, maxEnd.getTime() - minStart.getTime());
                    if (active) {
                        buf.append("\u2026");
                    }
                    return buf.toString();
                }
        }
        return null;
    }

    public Date getMaxEnd() {
        return maxEnd;
    }

    public Date getMinStart() {
        return minStart;
    }
}

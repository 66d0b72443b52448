/*
 * Chart entry for the duration chart: each bar runs from 0 to the transaction's total duration on
 * an axis ending at the model's largest duration, so the longest transaction spans the full width.
 * An entry is open while its transaction has no end time.
 */
package com.xk72.charles.gui.transaction.chart;

import com.xk72.charles.model.Transaction;

public class DurationInfo extends ChartEntry {
    final ChartDurationTableModel model;

    public DurationInfo(ChartDurationTableModel model) {
        this.model = model;
    }

    @Override
    public void update(Transaction t) {
        start = 0;

        end = ChartDurationTableModel.durationOf(t);

        timelineStart = 0;
        timelineEnd = model.maxDuration;

        open = t.getEndTime() == null;
    }

    @Override
    public String describe() {
        StringBuffer b = new StringBuffer();

        b.append("Duration ");
        b.append(model.formatter.formatDurationDetailed(end));

        return b.toString();
    }

    @Override
    public String getShortLabel() {
        return model.formatter.formatDurationCompact(end);
    }
}

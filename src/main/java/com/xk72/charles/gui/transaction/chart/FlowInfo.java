/*
 * Adapts one FlowBucket into a ChartEntry for the flow chart. update does nothing, so an entry
 * gets its values only from setEntry, which copies the model's timeline bounds and the bucket's
 * times and size. The bucket's direction is encoded in the milestones. describe then uses them to
 * build a line with times relative to the timeline start, the duration of the request or response
 * phase, and the byte count.
 */
package com.xk72.charles.gui.transaction.chart;

import com.xk72.charles.model.Transaction;

public class FlowInfo extends ChartEntry {

    private long totalSize;

    final ChartFlowTableModel model;

    public FlowInfo(ChartFlowTableModel model) {
        this.model = model;
    }

    @Override
    public void update(Transaction transaction) {
        // no-op
    }

    public void setEntry(FlowBucket bucket) {
        this.timelineStart = model.start;
        this.timelineEnd = model.end;
        this.start = bucket.start;

        // A request bucket puts both milestones at its end, so describe shows only a Request part
        // from start to end. A response bucket puts both at its start, so only a Response part
        // appears. Latency never appears because the two milestones are equal; for example, a
        // request bucket from 100 to 300 reports a Request duration of 200.
        if(bucket.flowType == ChartFlowTableModel.FlowType.REQUEST) {
            milestones = new long[] {
                    bucket.end, bucket.end
            };
        } else {
            milestones = new long[] {
                    bucket.start, bucket.start
            };
        }
        end = bucket.end;
        open = false;
        totalSize = bucket.bytes;
    }

    @Override
    public String describe() {
        StringBuilder text = new StringBuilder();

        // Start and end are shown relative to the model's timeline start, not as absolute times.
        model.formatter.appendDurationCompact(text, start - timelineStart);
        if(!open) {
            text.append(" - ");
            model.formatter.appendDurationCompact(text, end - timelineStart);
        } else {
            // An open entry shows an ellipsis in place of its end time.
            text.append(" - \u2026");
        }

        text.append("   ");

        if(milestones[0] != -1 && milestones[0] > start) {
            text.append(" Request: ");
            model.formatter.appendDurationCompact(text, milestones[0] - start);
            if(milestones[1] != -1 && milestones[1] > milestones[0]) {
                text.append(" Latency: ");
                model.formatter.appendDurationCompact(text, milestones[1] - milestones[0]);
            }
        }

        if(milestones[1] != -1 && milestones[1] < end) {
            text.append(" Response: ");
            model.formatter.appendDurationCompact(text, end - milestones[1]);
        }

        text.append(" / ");
        text.append(model.formatter.formatSize(totalSize));
        return text.toString();
    }

    @Override
    public String getShortLabel() {
        // The short label is the bucket's own duration.
        return model.formatter.formatDuration(end - start);
    }
}

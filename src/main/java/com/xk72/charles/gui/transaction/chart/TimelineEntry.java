/*
 * Turns one transaction into a timeline bar. update reads the model's minimum start and maximum
 * end as the timeline bounds, then fills start, end, two milestones and a summed byte count;
 * describe and getShortLabel format those values through the model's formatter. update has to run
 * before describe, because describe indexes the milestones array that update creates.
 */
package com.xk72.charles.gui.transaction.chart;

import com.xk72.charles.model.Transaction;

/**
 * The class represents a single entry in the timeline.
 */
public class TimelineEntry extends ChartEntry {
    final ChartTimelineTableModel model;
    private long totalSize;

    /**
     * Constructor
     * @param model ChartTimelineTableModel instance
     */
    public TimelineEntry(ChartTimelineTableModel model) {
        super();
        this.model = model;
    }

    /**
     * Updates the timeline fields based on a transaction
     * @param transaction Transaction to extract fields from
     */
    @Override
    public void update(Transaction transaction) {
        timelineStart = model.minStart.getTime();
        timelineEnd = model.maxEnd.getTime();
        // A transaction with no start time is drawn from the beginning of the timeline.
        start = transaction.getStartTime() != null ? transaction.getStartTime().getTime() : model.minStart.getTime();
        // Index 0 is the request-complete time and index 1 is the response-begin time; -1 marks a
        // time that was not recorded.
        milestones = new long[] {
                transaction.getRequestCompleteTime() != null ? transaction.getRequestCompleteTime().getTime() : -1,
                transaction.getResponseBeginTime() != null ? transaction.getResponseBeginTime().getTime() : -1,
        };
        if (transaction.getEndTime() != null) {
            end = transaction.getEndTime().getTime();
            open = false;
        } else {
            // An unfinished transaction is stretched to the end of the timeline and flagged open,
            // so describe prints an ellipsis instead of an end offset.
            end = model.maxEnd.getTime();
            open = true;
        }

        // Handshake, header and body sizes of both the request and the response are added
        // together.
        totalSize =
            transaction.getRequestHandshakeSize() + transaction.getRequestHeaderSize() +
                transaction.getRequestSize() + transaction.getResponseHandshakeSize() +
                transaction.getResponseHeaderSize() + transaction.getResponseSize();
    }

    /**
     * Formats a description of the data
     * @return String
     */
    @Override
    public String describe() {
        StringBuilder description = new StringBuilder();

        // Start and end are shown as offsets from the timeline start; for example, a start at
        // minStart + 1500 ms and an end at minStart + 4000 ms are formatted as 1500 and 4000 ms.
        model.formatter.appendDurationCompact(description, start - timelineStart);
        if (!open) {
            description.append(" - ");
            model.formatter.appendDurationCompact(description, end - timelineStart);
        } else {
            description.append(" - \u2026");
        }
        description.append("   ");

        // Phases are measured between milestones: request runs from start to milestone 0, latency
        // from milestone 0 to milestone 1, and response from milestone 1 to end. Latency appears
        // only when both milestones are present.
        if (milestones[0] != -1) {
            description.append(" Request: ");
            model.formatter.appendDurationCompact(description, milestones[0] - start);
            if (milestones[1] != -1) {
                description.append(" Latency: ");
                model.formatter.appendDurationCompact(description, milestones[1] - milestones[0]);
            }
        }
        if (milestones[1] != -1) {
            description.append(" Response: ");
            model.formatter.appendDurationCompact(description, end - milestones[1]);
        }
        description.append(" Total: ");
        model.formatter.appendDurationCompact(description, end - start);
        description.append(" / ");
        description.append(model.formatter.formatSizeCompact(totalSize));

        return description.toString();
    }

    /**
     * Short label.
     * @return the total duration of the entry, formatted compactly
     */
    @Override
    public String getShortLabel() {
        return model.formatter.formatDurationCompact(end - start);
    }
}

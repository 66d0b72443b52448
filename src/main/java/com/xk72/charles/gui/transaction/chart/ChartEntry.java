package com.xk72.charles.gui.transaction.chart;

import com.xk72.charles.model.Transaction;

/**
 * Represents a single row of data to be presented. Stores start and end
 * values to facilitate display in a chart.
 */
public abstract class ChartEntry {
    /**
     * True if the entry has no end yet
     */
    public boolean open;
    /**
     * Start of the entry
     */
    public long start;
    /**
     * End of the entry
     */
    public long end;
    /**
     * Start of the whole timeline
     */
    public long timelineStart;
    /**
     * End of the whole timeline
     */
    public long timelineEnd;
    /**
     * Intermediate points of the entry, -1 where absent
     */
    public long[] milestones;

    /**
     * Update the object from the given
     * {@link com.xk72.charles.model.Transaction}.
     *
     * @param transaction Transaction to extract fields from
     */
    public abstract void update(Transaction transaction);

    /**
     * Describes the transaction
     *
     * @return the description as a string
     */
    public abstract String describe();

    /**
     * Get an abbreviated name of the object in a String format
     *
     * @return String
     */
    public abstract String getShortLabel();
}

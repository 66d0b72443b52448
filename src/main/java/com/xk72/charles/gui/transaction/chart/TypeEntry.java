package com.xk72.charles.gui.transaction.chart;

import com.xk72.charles.model.Transaction;

/**
 * An Entry class for the type chart
 */
public class TypeEntry extends ChartEntry {

    /**
     * ChartTypeTableModel instance
     */
    final ChartTypeTableModel model;
    private int count;

    /**
     * Constructor
     * @param model ChartTypeTableModel instance
     */
    public TypeEntry(ChartTypeTableModel model) {
        super();
        this.model = model;
     }

     /**
      * Type entries are filled by populate from aggregated stats, so a single transaction has
      * nothing to update.
      */
     @Override
     public void update(Transaction transaction) { }

    /**
     * Populates this entry from the given stats
     *
     * @param stats the stats to take the size and count from
     */
    public void populate(TypeStats stats) {
        // Start is 0 and end is the byte count, so the bar length is the size, scaled against the
        // largest type in timelineEnd.
        start = 0;
        end = stats.bytes;
        timelineStart = 0;
        timelineEnd = model.maxSize;
        count = stats.count;
    }

    /**
     * @return String giving a short description of the data, suitable for use in a tool tip
     */
    @Override
    public String describe() {
        StringBuffer sb = new StringBuffer();
        // When totalSize is 0 this divides by zero in doubles and gives NaN or infinity, not an
        // exception.
        sb.append(model.formatter.formatPercent((double) end / (double) model.totalSize));
        sb.append(" ");
        sb.append(model.formatter.formatSizeDetailed(end));
        sb.append(" Count ");
        sb.append(count);
        return sb.toString();
    }

    /**
     * Get the description of the current entry
     * @return String
     */
    @Override
    public String getShortLabel() {
        // For example 250 bytes out of a total of 1000 gives 25% followed by the compact size.
        return model.formatter.formatPercent((double) end / (double) model.totalSize) + " (" + model.formatter.formatSizeCompact(end) + ")";
    }
}

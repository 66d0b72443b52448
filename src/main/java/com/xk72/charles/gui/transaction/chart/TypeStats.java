package com.xk72.charles.gui.transaction.chart;

/**
 * A class to store the transaction statistics
 */
class TypeStats {
    /**
     * The name of the type
     */
    public String name;
    /**
     * The total size (in bytes) of one type of the transaction data
     */
    public long bytes;
    /**
     * The number of transactions counted
     */
    public int count;
    /**
     * ChartTypeTableModel instance
     */
    final ChartTypeTableModel model;

    /**
     * Constructor
     *
     * @param charles the owning ChartTypeTableModel
     * @param name the name of the type
     */
    public TypeStats(ChartTypeTableModel charles, String name) {
        // Name and model are set once; bytes and count start at 0 and are filled in by the owner.
        this.model = charles;
        this.name = name;
    }
}

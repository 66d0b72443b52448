package com.xk72.charles.gui.transaction.chart;

import java.util.Comparator;

/**
 * Comparator to compare the statistics of two Transaction objects
 */
class TypeStatsComparator implements Comparator {

    /**
     * This method compares the size of two Transaction statistics
     *
     * @param stat1 TypeStats object representing the first Transaction data
     * @param stat2 TypeStats object representing the second Transaction data
     * @return Int positive if stat1 is larger than stat2, Negative if otherwise, and 0 if they are equal
     */
    public int compareBytes(TypeStats stat1, TypeStats stat2) {
        // Explicit comparisons avoid the int overflow that subtracting two long byte counts could
        // cause.
        long bytes1 = stat1.bytes;
        long bytes2 = stat2.bytes;
        if (bytes1 < bytes2) {
            return -1;
        } else if (bytes1 > bytes2) {
            return 1;
        } else {
            return 0;
        }
    }

    /**
     * Basic comparator. Call compareBytes() for the result
     *
     * @param o1 object1
     * @param o2 object2
     * @return Int
     */
    @Override
    public int compare(Object o1, Object o2) {
        // Ascending by bytes; objects that are not TypeStats throw ClassCastException.
        return compareBytes((TypeStats) o1, (TypeStats) o2);
    }
}

package com.xk72.charles.gui.transaction.chart;

import com.xk72.charles.model.Transaction;

import java.util.Comparator;

/**
 * Comparator to compare the response size of two Transactions
 */
class ResponseSizeComparator implements Comparator {

    /**
     * This method compares the response size of two Transactions.
     *
     * @param transaction1 A Transaction object
     * @param transaction2 Another Transaction object
     * @return Int positive if transaction1 is larger than transaction2,
     *         Negative if otherwise, and 0 if they are equal
     */
    public int compareResponseSize(Transaction transaction1, Transaction transaction2) {
        // Sizes are compared with explicit branches instead of subtracting, since the difference
        // of two longs can overflow or not fit in the int result.
        long size1 = transaction1.getTotalResponseSize();
        long size2 = transaction2.getTotalResponseSize();
        if (size1 < size2) {
            return -1;
        } else if (size1 > size2) {
            return 1;
        } else {
            return 0;
        }
    }

    /**
     * The basic compare method. Call compareResponseSize() to get result
     *
     * @param o1 object1
     * @param o2 object2
     * @return Int
     */
    @Override
    public int compare(Object o1, Object o2) {
        // Casts without checking, so anything that is not a Transaction throws ClassCastException;
        // sorting ascends by total response size.
        return compareResponseSize((Transaction) o1, (Transaction) o2);
    }
}

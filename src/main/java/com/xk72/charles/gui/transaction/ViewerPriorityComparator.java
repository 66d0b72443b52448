package com.xk72.charles.gui.transaction;

import com.xk72.charles.gui.transaction.viewers.TransactionViewer;

import java.util.Comparator;

/*
 * Compares viewers in priority order. Lower priority viewers
 * are placed first in the order.
 */
final class ViewerPriorityComparator implements Comparator {
    /**
     * Sorts in ascending order of priority. Equal priorities return 0, so the stable sort keeps
     * list order.
     */
    public int compareViewers(TransactionViewer v1, TransactionViewer v2) {
        int p1 = v1.getPriority();
        int p2 = v2.getPriority();
        if (p1 < p2) {
            return -1;
        }
        if (p1 > p2) {
            return 1;
        }
        return 0;
    }
    
    @Override
    public int compare(Object o1, Object o2) {
        // The raw Comparator casts its arguments; any element that is not a TransactionViewer
        // throws ClassCastException.
        return compareViewers((TransactionViewer)o1, (TransactionViewer)o2);
    }
}

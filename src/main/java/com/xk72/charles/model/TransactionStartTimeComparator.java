/*
 * Adapts StartTimes.compareStartTimes into a raw Comparator over SizedNodes, so null start times
 * sort first; arguments that are not SizedNodes throw ClassCastException.
 */
package com.xk72.charles.model;

import java.util.Comparator;

public class TransactionStartTimeComparator implements Comparator {

    public int compareNodes(final SizedNode node1, final SizedNode node2) {
        return StartTimes.compareStartTimes(node1, node2);
    }

    public int compare(Object o1, Object o2) {
        return compareNodes((SizedNode)o1, (SizedNode)o2);
    }
}

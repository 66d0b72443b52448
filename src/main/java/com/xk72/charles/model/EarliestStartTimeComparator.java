/*
 * Orders model nodes by their earliest start time, and a node with no time sorts before every node
 * that has one.
 */
package com.xk72.charles.model;

import java.util.Comparator;
import java.util.Date;

public class EarliestStartTimeComparator implements Comparator {

    public int compareNodes(final ModelNode node1, final ModelNode node2) {
        Date t1 = node1.getEarliestStartTime();
        Date t2 = node2.getEarliestStartTime();
        // The identity check catches both-null and same-object cases, so two nodes without times
        // compare equal, while null against a date gives -1.
        if (t1 == t2) {
            return 0;
        } else if (t1 == null) {
            return -1;
        } else if (t2 == null) {
            return 1;
        } else {
            return t1.compareTo(t2);
        }
    }

    public int compare(Object o1, Object o2) {
        return compareNodes((ModelNode)o1, (ModelNode)o2);
    }
}

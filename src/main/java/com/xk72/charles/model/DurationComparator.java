/*
 * Orders model nodes by ascending duration, comparing the long values directly, because
 * subtracting them and casting to int could overflow.
 */
package com.xk72.charles.model;

import java.util.Comparator;

class DurationComparator implements Comparator {

    public int compareNodes(final ModelNode node1, final ModelNode node2) {
        long duration1 = node1.getDuration();
        long duration2 = node2.getDuration();
        return duration1 < duration2 ? -1 : (duration1 == duration2 ? 0 : 1);
    }

    public int compare(Object o1, Object o2) {
        return compareNodes((ModelNode)o1, (ModelNode)o2);
    }
}

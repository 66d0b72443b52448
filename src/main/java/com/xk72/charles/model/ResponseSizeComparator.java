/*
 * Orders model nodes by ascending total response size, comparing the long values directly rather
 * than subtracting, which could overflow an int.
 */
package com.xk72.charles.model;

import java.util.Comparator;

class ResponseSizeComparator implements Comparator {

    public int compareNodes(final ModelNode node1, final ModelNode node2) {
        long size1 = node1.getTotalResponseSize();
        long size2 = node2.getTotalResponseSize();
        return size1 < size2 ? -1 : (size1 == size2 ? 0 : 1);
    }

    public int compare(Object o1, Object o2) {
        return compareNodes((ModelNode)o1, (ModelNode)o2);
    }
}

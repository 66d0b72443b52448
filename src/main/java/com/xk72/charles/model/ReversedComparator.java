/*
 * Wraps another node comparator and inverts its order by swapping the arguments, so that an
 * ascending comparator, such as the size ones, yields descending order.
 */
package com.xk72.charles.model;

import java.util.Comparator;

class ReversedComparator implements Comparator {

    private Comparator<ModelNode> comparator;

    public ReversedComparator(final Comparator<ModelNode> comparator) {
        this.comparator = comparator;
    }

    public int compareNodes(final ModelNode node1, final ModelNode node2) {
        return comparator.compare(node2, node1);
    }

    public int compare(Object o1, Object o2) {
        return compareNodes((ModelNode)o1, (ModelNode)o2);
    }
}

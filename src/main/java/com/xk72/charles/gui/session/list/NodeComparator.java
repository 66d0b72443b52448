/*
 * Orders model nodes by start time and, when start times tie, puts Transaction nodes ahead of any
 * other node.
 */
package com.xk72.charles.gui.session.list;

import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.SizedNode;
import com.xk72.charles.model.StartTimes;
import com.xk72.charles.model.Transaction;

import java.util.Comparator;

public class NodeComparator implements Comparator {
    public int compareNodes(ModelNode node, ModelNode node2) {
        // Both arguments are cast to SizedNode, so a node of another type throws
        // ClassCastException here.
        int startTimeValue = StartTimes.compareStartTimes((SizedNode) node, (SizedNode) node2);
        if (startTimeValue != 0)
            return startTimeValue;

        // Tie-break example: two Transactions, or two non-Transactions, give 0; a Transaction
        // against a non-Transaction gives -1, and the reverse gives 1.
        if (node instanceof Transaction)
            return (node2 instanceof Transaction) ? 0 : -1;

        return (node2 instanceof Transaction) ? 1 : 0;
    }

    @Override
    public int compare(Object o, Object o2) {
        return compareNodes((ModelNode) o, (ModelNode) o2);
    }
}

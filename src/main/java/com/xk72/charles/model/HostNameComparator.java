/*
 * Sorts nodes alphabetically, ignoring case, using the host name for Host nodes and toString for
 * all other nodes; the private constructor means callers share the single INSTANCE.
 */
package com.xk72.charles.model;

import java.util.Comparator;

public class HostNameComparator implements Comparator {

    public static final HostNameComparator INSTANCE = new HostNameComparator();

    private HostNameComparator() {
    }

    public int compareNodes(final ModelNode node1, final ModelNode node2) {
        // A null node gives a null key, and so does a Host whose getHostName returns null; null
        // keys sort before every non-null name.
        String s1 = node1 != null ? node1.toString() : null;
        String s2 = node2 != null ? node2.toString() : null;
        if (node1 instanceof Host) {
            s1 = ((Host)node1).getHostName();
        }
        if (node2 instanceof Host) {
            s2 = ((Host)node2).getHostName();
        }

        if (s1 == null && s2 == null) {
            return 0;
        } else if (s1 == null) {
            return -1;
        } else if (s2 == null) {
            return 1;
        }
        return s1.compareToIgnoreCase(s2);
    }

    public int compare(Object o1, Object o2) {
        return compareNodes((ModelNode)o1, (ModelNode)o2);
    }
}

/*
 * Compares rows of the XML tree diff. A null row sorts first, then the shallower row. For DOM node
 * values, the node type, then the name, then the value decide. Last come the row's other values
 * from index 1 on. A result of 0 means the rows match on every compared item. Unequal non-Node
 * values, and unequal row values, give -1 whichever argument comes first.
 */
package com.xk72.charles.gui.transaction.viewers.xml;

import com.xk72.charles.gui.transaction.diff.DiffTreeNode;

import java.util.Comparator;

import org.w3c.dom.Node;

class DiffNodeComparator implements Comparator {
    public int compareNodes(DiffTreeNode n1, DiffTreeNode n2) {
        int result = 0;

        // The same row object, including two nulls, compares equal without further checks.
        if (n1 == n2) {
            result = 0;
        } else if (n1 == null) {
            result = -1;
        } else if (n2 == null) {
            result = 1;
        } else {
            // Depth is compared first, so rows at different tree levels never match.
            if (n1.getDepth() < n2.getDepth()) {
                return -1;
            } else if (n1.getDepth() > n2.getDepth()) {
                return 1;
            } else {
                Object o1 = n1.getValue();
                Object o2 = n2.getValue();

                // Identical value references, including two nulls, skip straight to the row-value
                // comparison below.
                if (o1 == o2) {
                    // ok, don't need to do anything
                } else if (o1 instanceof Node && o2 instanceof Node) {
                    Node a1 = (Node)o1;
                    Node a2 = (Node)o2;

                    // This uses the DOM node type constants. For example, ELEMENT_NODE (1) sorts
                    // before TEXT_NODE (3).
                    short nt1 = a1.getNodeType();
                    short nt2 = a2.getNodeType();
                    if (nt1 < nt2) return -1;
                    if (nt1 > nt2) return 1;

                    String nn1 = a1.getNodeName();
                    String nn2 = a2.getNodeName();
                    // The reference test only catches the same String instance. Equal but distinct
                    // names reach compareTo, which returns 0 and falls through.
                    if (nn1 == nn2) {
                        // drop through
                    } else if (nn1 == null) {
                        return -1;
                    } else if (nn2 == null) {
                        return 1;
                    } else {
                        result = nn1.compareTo(nn2);
                        if (result != 0) return result;
                    }

                    // Elements have a null node value in DOM. Two same-named elements therefore
                    // tie here and are decided by the row values.
                    String nv1 = a1.getNodeValue();
                    String nv2 = a2.getNodeValue();
                    if (nv1 == nv2) {
                    } else if (nv1 == null) {
                        return -1;
                    } else if (nv2 == null) {
                        return 1;
                    } else {
                        result = nv1.compareTo(nv2);
                        if (result != 0) return result;
                    }
                } else {
                    // Values that are not DOM nodes are only tested for equality, with no ordering
                    // between them.
                    if (!o1.equals(o2)) return -1;
                }
            }

            // compare the remaining row values, skipping the first
            Object[] attr1 = n1.getValues();
            Object[] attr2 = n2.getValues();
            if (attr1 != attr2) {
                for (int i = 1; i < attr1.length; i++) {
                    if (attr1[i] != attr2[i]) {
                        if (attr1[i] == null) return -1;
                        if (attr2[i] == null) return 1;
                        if (!attr1[i].equals(attr2[i])) return -1;
                    }
                }
            }
        }

        // Reached only when every comparison above tied, so the result stays 0.
        return result;
    }

    public int compare(Object n1, Object n2) {
        return compareNodes((DiffTreeNode)n1, (DiffTreeNode)n2);
    }
}

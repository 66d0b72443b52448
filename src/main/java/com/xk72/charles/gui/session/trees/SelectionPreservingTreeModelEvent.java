package com.xk72.charles.gui.session.trees;

import javax.swing.event.TreeModelEvent;
import javax.swing.tree.TreePath;

/**
 * A removal that is followed at once by re-inserting the same node (a re-sort), so listeners can
 * keep the node's selection.
 */
public class SelectionPreservingTreeModelEvent extends TreeModelEvent {

    /**
     * Same arguments as TreeModelEvent. Only the type marks it, so listeners test for it with
     * instanceof.
     */
    public SelectionPreservingTreeModelEvent(Object source, TreePath path, int[] childIndices, Object[] children) {
        super(source, path, childIndices, children);
    }
}

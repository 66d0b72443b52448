package com.xk72.charles.gui.transaction.editors.json;

import javax.swing.SwingUtilities;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreePath;

/**
 * Expands each node the editor inserts, so a new value is shown at once. The expansion runs
 * later on the event thread, after the tree has taken the insertion.
 */
class TreeModelExpansionListener implements TreeModelListener {
    final JSONTreeBodyEditor editor;

    TreeModelExpansionListener(JSONTreeBodyEditor editor) {
        this.editor = editor;
    }

    public void treeNodesInserted(TreeModelEvent e) {
        Object[] children = e.getChildren();
        // getChildren can return null; in that case nothing is expanded.
        if (children != null) {
            for (Object child : children) {
                // Each child gets its own deferred task, whose path is the event's parent path
                // plus that child.
                SwingUtilities.invokeLater(new ExpandPathTask(this, e.getTreePath().pathByAddingChild(child)));
            }
        }
    }

    public void treeNodesChanged(TreeModelEvent e) {
    }

    public void treeNodesRemoved(TreeModelEvent e) {
    }

    public void treeStructureChanged(TreeModelEvent e) {
    }
}

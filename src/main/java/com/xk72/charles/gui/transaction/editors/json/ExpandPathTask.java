/*
 * Runnable that expands one tree path in the editor's tree table when run later, reaching the
 * table through the expansion listener that created it.
 */
package com.xk72.charles.gui.transaction.editors.json;

import javax.swing.tree.TreePath;

class ExpandPathTask implements Runnable {
    final TreeModelExpansionListener owner;
    final TreePath path;

    ExpandPathTask(TreeModelExpansionListener owner, TreePath path) {
        this.owner = owner;
        this.path = path;
    }

    public void run() {
        owner.editor.treeTable.getTree().expandPath(path);
    }
}

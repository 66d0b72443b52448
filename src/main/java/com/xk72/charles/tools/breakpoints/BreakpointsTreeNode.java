package com.xk72.charles.tools.breakpoints;

import javax.swing.tree.DefaultMutableTreeNode;

class BreakpointsTreeNode extends DefaultMutableTreeNode {
    private final BreakpointsTreeBuilder treeModel;

    BreakpointsTreeNode(BreakpointsTreeBuilder treeModel, Object userObject) {
        super(userObject);
        this.treeModel = treeModel;
    }

    /**
     * Always non-leaf, so the tree shows an expand handle even when there are no children.
     */
    @Override
    public boolean isLeaf() {
        return false;
    }
}

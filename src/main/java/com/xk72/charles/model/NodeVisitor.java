/*
 * Walks model node trees depth-first, calling visit on each node before its children, which are
 * iterated while the parent node is locked.
 */
package com.xk72.charles.model;

public abstract class NodeVisitor {
    protected void visitAll(ModelNode[] nodes) {
        for (ModelNode node : nodes)
            visitTree(node);
    }

    protected void visitTree(ModelNode node) {
        visit(node);

        synchronized (node) {
            for (ModelNode child : node.getChildren())
                visitTree(child);
        }
    }

    protected abstract void visit(ModelNode node);
}

/*
 * Runnable run later on the Swing event thread that tells a SessionNodeList one of its nodes has
 * changed, looking up the node's current position first.
 */
package com.xk72.charles.gui.session.list;

import com.xk72.charles.model.ModelNode;

class NodeChangedTask implements Runnable {
    final ModelNode node;
    final SessionNodeList list;

    NodeChangedTask(SessionNodeList list, ModelNode node) {
        this.list = list;
        this.node = node;
    }

    @Override
    public void run() {
        final int index = list.indexOfNode(node);
        // A negative index means the node is no longer in the list, so no change event fires.
        if (index >= 0)
            list.fireNodeChanged(node, index);
    }
}

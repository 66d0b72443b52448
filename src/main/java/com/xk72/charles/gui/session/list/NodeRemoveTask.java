/*
 * Runnable run later on the Swing event thread that removes one node from a SessionNodeList; an
 * absent node fires nothing.
 */
package com.xk72.charles.gui.session.list;

import com.xk72.charles.model.ModelNode;

class NodeRemoveTask implements Runnable {
    final ModelNode node;
    final SessionNodeList list;

    NodeRemoveTask(SessionNodeList list, ModelNode node) {
        this.list = list;
        this.node = node;
    }

    @Override
    public void run() {
        list.removeNode(node);
    }
}

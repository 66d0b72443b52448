/*
 * Runnable run later on the Swing event thread that passes one node to SessionNodeList.update,
 * which inserts or removes it under the current filter.
 */
package com.xk72.charles.gui.session.list;

import com.xk72.charles.model.ModelNode;

class NodeUpdateTask implements Runnable {
    final ModelNode node;
    final SessionNodeList list;

    NodeUpdateTask(SessionNodeList list, ModelNode node) {
        this.list = list;
        this.node = node;
    }

    @Override
    public void run() {
        list.update(node);
    }
}

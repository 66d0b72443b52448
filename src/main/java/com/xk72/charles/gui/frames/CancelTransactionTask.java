/*
 * A Runnable that, when run, reports the event's connection as cancelled to the table model of the
 * owning listener's frame, on whatever thread runs the task.
 */
package com.xk72.charles.gui.frames;

import com.xk72.proxy.ProxyEvent;

class CancelTransactionTask implements Runnable {

    final ProxyEvent event;
    final ActiveConnectionsListener owner;

    CancelTransactionTask(ActiveConnectionsListener owner, ProxyEvent event) {
        super();
        this.owner = owner;
        this.event = event;
    }

    @Override
    public void run() {
        owner.frame.activeTableModel.transactionCancelled(event.getConnection());
    }
}

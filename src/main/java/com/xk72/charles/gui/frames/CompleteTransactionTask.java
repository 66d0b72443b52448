/*
 * A Runnable that, when run, reports the event's connection as complete to the table model of the
 * owning listener's frame, on whatever thread runs the task.
 */
package com.xk72.charles.gui.frames;

import com.xk72.proxy.ProxyEvent;

class CompleteTransactionTask implements Runnable {

    final ProxyEvent event;
    final ActiveConnectionsListener owner;

    CompleteTransactionTask(ActiveConnectionsListener owner, ProxyEvent event) {
        super();
        this.owner = owner;
        this.event = event;
    }

    @Override
    public void run() {
        owner.frame.activeTableModel.transactionComplete(event.getConnection());
    }
}

/*
 * A Runnable that, when run, hands the event's connection to the owning listener's frame table
 * model as a completed transaction, on whichever thread runs the task.
 */
package com.xk72.charles.gui.frames;

import com.xk72.proxy.ProxyEvent;

class CompleteTransactionTaskCopy implements Runnable {

    final ProxyEvent event;
    final ActiveConnectionsListener owner;

    CompleteTransactionTaskCopy(ActiveConnectionsListener owner, ProxyEvent event) {
        super();
        this.owner = owner;
        this.event = event;
    }

    @Override
    public void run() {
        owner.frame.activeTableModel.transactionComplete(event.getConnection());
    }
}

/*
 * Timer task that calls AbstractSessionListener.createTransaction for the held event when it
 * fires; it does nothing if a transaction already exists or was cancelled.
 */
package com.xk72.charles.model;

import com.xk72.proxy.ProxyEvent;

import java.util.TimerTask;

class DelayedEventTask extends TimerTask {

    final ProxyEvent event;
    final AbstractSessionListener listener;

    DelayedEventTask(AbstractSessionListener listener, ProxyEvent e) {
        this.listener = listener;
        this.event = e;
    }

    @Override
    public void run() {
        listener.createTransaction(event);
    }
}

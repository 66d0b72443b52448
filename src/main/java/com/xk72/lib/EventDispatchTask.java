/*
 * Packages one event, its invoker and its listener list as a Runnable, so delivery through
 * EventDelivery.deliver can run later on whichever thread executes the task.
 */
package com.xk72.lib;

import java.util.EventListener;
import java.util.EventObject;
import java.util.List;

class EventDispatchTask implements Runnable {
    private final EventObject event;
    private final ListenerInvoker notifier;
    private final List<? extends EventListener> listeners;

    public EventDispatchTask(EventObject event, ListenerInvoker notifier, List<? extends EventListener> listeners) {
        this.event = event;
        this.notifier = notifier;
        this.listeners = listeners;
    }

    public void run() {
        EventDelivery.deliver(event, notifier, listeners);
    }

    /**
     * Names the task by its event's source.
     */
    public String toString() {
        return "event from " + event.getSource();
    }
}

package com.xk72.lib;

import java.util.EventListener;
import java.util.EventObject;
import java.util.List;

import javax.swing.SwingUtilities;

/**
 * Notifies listeners on the event dispatch thread: at once when called on it, otherwise queued
 * there, in order, as an EventDispatchTask.
 */
public class DefaultEventNotifier implements EventNotifier {

    @Override
    public void notifyListeners(EventObject event, ListenerInvoker invoker, List<? extends EventListener> listeners) {
        // a node without listeners passes null
        if (listeners == null) {
            return;
        }
        if (SwingUtilities.isEventDispatchThread()) {
            // On the event thread delivery happens at once, ahead of any tasks already queued from
            // other threads.
            EventDelivery.deliver(event, invoker, listeners);
        } else {
            SwingUtilities.invokeLater(new EventDispatchTask(event, invoker, listeners));
        }
    }
}

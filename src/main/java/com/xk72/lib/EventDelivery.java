package com.xk72.lib;

import java.util.EventListener;
import java.util.EventObject;
import java.util.List;

/**
 * Hands an event to each listener in turn, on the calling thread.
 */
public class EventDelivery {

    private EventDelivery() {
    }

    public static void deliver(EventObject event, ListenerInvoker invoker, List<? extends EventListener> listeners) {
        for (EventListener listener : listeners) {
            // An exception from one listener stops delivery to the rest.
            invoker.invoke(listener, event);
        }
    }
}

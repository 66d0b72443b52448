package com.xk72.lib;

import java.util.EventListener;
import java.util.EventObject;

/**
 * Calls the listener method that fits the event, for one kind of listener.
 */
public interface ListenerInvoker {

    /**
     * Called once per listener, on whichever thread is delivering the event.
     */
    void invoke(EventListener listener, EventObject event);
}

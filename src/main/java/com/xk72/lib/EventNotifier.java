package com.xk72.lib;

import java.util.EventListener;
import java.util.EventObject;
import java.util.List;

/**
 * An object that notifies registered event listeners on behalf of the publishers of event sources.
 */
public interface EventNotifier {
    /**
     * The invoker performs the call on each listener; how and on which thread is up to the
     * implementation.
     */
    public void notifyListeners(EventObject event, ListenerInvoker invoker, List<? extends EventListener> listeners);
}

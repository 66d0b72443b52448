/*
 * Adapts the generic notifier call to ModelListener.modelChildAdded by casting both the listener
 * and the event.
 */
package com.xk72.charles.model;

import com.xk72.lib.ListenerInvoker;

import java.util.EventListener;
import java.util.EventObject;

class ChildAddedDispatcher implements ListenerInvoker {
    @Override
    public void invoke(EventListener listener, EventObject event) {
        ((ModelListener)listener).modelChildAdded((ModelEvent)event);
    }
}

package com.xk72.lib;

import com.xk72.charles.config.AbstractConfiguration;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.ref.WeakReference;

/**
 * A property change listener that wraps and delegates to some other listener, keeping only a weak
 * reference to the target.
 */
public class WeakDelegatingListener implements PropertyChangeListener {
    /**
     * Held strongly because removal needs it after the delegate is gone.
     */
    private final AbstractConfiguration config;
    private final WeakReference<PropertyChangeListener> listener;

    /**
     * Create a new delegating listener, using a weak reference pointing at the specified delegate.
     * Once the delegate has been garbage collected, the wrapping listener (this object) removes itself
     * from the configuration on the next event.
     */
    public WeakDelegatingListener(AbstractConfiguration config, PropertyChangeListener listener) {
        this.config = config;
        // The caller must keep the delegate reachable elsewhere, or it can be collected and stop
        // receiving events almost at once.
        this.listener = new WeakReference<PropertyChangeListener>(listener);
    }

    public void propertyChange(PropertyChangeEvent evt) {
        PropertyChangeListener target = listener.get();
        if (target != null) target.propertyChange(evt);
        else config.removePropertyChangeListener(this);
    }
}

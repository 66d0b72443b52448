package com.xk72.lib;

import com.xk72.charles.config.AbstractConfiguration;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.ref.WeakReference;

/**
 * Property change listener holding only a weak reference to its owner object. It removes itself from the
 * configuration once the owner has been garbage collected.
 */
public abstract class WeakOwnerListener<T> implements PropertyChangeListener {
    /**
     * Held strongly so the listener can remove itself once the owner is gone.
     */
    private final AbstractConfiguration config;
    private final WeakReference<T> owner;

    public WeakOwnerListener(AbstractConfiguration config, T owner) {
        this.config = config;
        this.owner = new WeakReference<T>(owner);
    }

    public abstract void onOwnerChange(T owner, PropertyChangeEvent evt);

    public void propertyChange(PropertyChangeEvent evt) {
        Object typedOwner = owner.get();
        // Cleanup happens only on the next event after collection; until then the listener stays
        // registered.
        if (typedOwner == null) config.removePropertyChangeListener(this);
        else {
            // The owner is passed strongly for this call only; subclasses should not store it, or
            // the weak reference serves no purpose.
            onOwnerChange((T) typedOwner, evt);
        }
    }
}

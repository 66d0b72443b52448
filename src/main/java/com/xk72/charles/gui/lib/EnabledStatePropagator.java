/*
 * Applies the new value of an observed boolean property as the enabled state of each direct child
 * of the panel; nested descendants are not visited.
 */
package com.xk72.charles.gui.lib;

import java.awt.Component;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class EnabledStatePropagator implements PropertyChangeListener {
    final EnableAwareJPanel panel;

    EnabledStatePropagator(final EnableAwareJPanel panel) {
        this.panel = panel;
    }

    @Override
    public void propertyChange(final PropertyChangeEvent evt) {
        // A null new value would throw a NullPointerException on unboxing.
        final boolean enable = (Boolean) evt.getNewValue();
        final Component[] components = panel.getComponents();
        for (final Component component : components) {
            component.setEnabled(enable);
        }
    }
}

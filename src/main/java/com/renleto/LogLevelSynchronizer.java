/*
 * Propagates a property change's new value as the level of the file log; the event's new value
 * must be a Level, or the cast throws.
 */
package com.renleto;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.logging.Level;

class LogLevelSynchronizer implements PropertyChangeListener {

    final Main main;

    LogLevelSynchronizer(Main main) {
        this.main = main;
    }

    @Override
    public void propertyChange(PropertyChangeEvent event) {
        Main.FILE_LOG.setLevel((Level) event.getNewValue());
    }
}

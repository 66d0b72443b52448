/*
 * Connects a settings form's dialog to its edit callback. On each change it reads the form's value
 * and passes it to the callback.
 */
package com.xk72.charles.gui.lib;

import com.xk72.charles.lib.Switchable;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class SettingsPanelChangeListener implements ChangeListener {

    final AbstractSettingsFormPanel panel;

    SettingsPanelChangeListener(AbstractSettingsFormPanel panel) {
        this.panel = panel;
    }

    @Override
    public void stateChanged(ChangeEvent e) {
        Object value = panel.getValue();
        // A Switchable value is switched on before it is handed over, whatever the form set.
        if (value instanceof Switchable) {
            ((Switchable)value).setEnabled(true);
        }
        // editCallback must already have been set by one of the panel's edit methods.
        panel.editCallback.accept(value);
    }
}

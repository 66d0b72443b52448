/*
 * Enables the minimise-to-tray option only while show-tray-icon is selected, and checks this again
 * on every change event from the watched control.
 */
package com.xk72.charles.gui.settings;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class TrayIconChangeListener implements ChangeListener {
    final UISettingsPanel panel;

    TrayIconChangeListener(UISettingsPanel panel) {
        this.panel = panel;
    }

    public void stateChanged(final ChangeEvent e) {
        panel.bMinimiseToTray.setEnabled(panel.bShowTrayIcon.isSelected());
    }
}

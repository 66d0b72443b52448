/*
 * Ends the whole Java process with exit status 0 once the watched window has been closed, for
 * example by dispose.
 */
package com.xk72.charles.gui.settings;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class ExitOnCloseListener
        extends WindowAdapter {

    final SettingsPanel panel;

    ExitOnCloseListener(SettingsPanel panel) {
        this.panel = panel;
    }

    @Override
    public void windowClosed(final WindowEvent e) {
        System.exit(0);
    }
}

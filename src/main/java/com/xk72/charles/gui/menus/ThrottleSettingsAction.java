/*
 * Action that opens the throttle settings as a general settings dialog wrapping a throttle panel.
 */
package com.xk72.charles.gui.menus;

import com.xk72.charles.gui.CharlesFrame;
import com.xk72.charles.gui.settings.SettingsDialog;
import com.xk72.charles.gui.settings.ThrottleSettingsPanel;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JComponent;

/**
 * Opens the throttle settings dialog.
 */
class ThrottleSettingsAction extends AbstractAction {
    final CharlesFrame frame;
    final JComponent menu;

    ThrottleSettingsAction(JComponent menu, String name, CharlesFrame frame) {
        super(name);
        this.menu = menu;
        this.frame = frame;
    }

    public void actionPerformed(ActionEvent e) {
        // Panel and dialog are rebuilt on every call, so the panel shows the current values each
        // time.
        new SettingsDialog(frame, "Throttle Settings", new ThrottleSettingsPanel()).setVisible(true);
    }
}

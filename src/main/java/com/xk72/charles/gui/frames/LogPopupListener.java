/*
 * Shows a one-item context menu on the log view that toggles debug logging. The label and action
 * depend on the configured logging level at the moment the menu opens. Both press and release are
 * checked for the popup trigger.
 */
package com.xk72.charles.gui.frames;

import com.xk72.charles.config.StartupConfiguration;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JPopupMenu;

class LogPopupListener extends MouseAdapter {

    final LogFrame frame;
    final StartupConfiguration configuration;

    LogPopupListener(LogFrame frame,
                     StartupConfiguration configuration) {
        super();
        this.frame = frame;
        this.configuration = configuration;
    }

    @Override
    public void mousePressed(MouseEvent e) {
        if (e.isPopupTrigger()) {
            showPopupMenu(e);
        }
    }

    @Override
    public void mouseReleased(MouseEvent e) {
        if (e.isPopupTrigger()) {
            showPopupMenu(e);
        }
    }

    private void showPopupMenu(MouseEvent event) {
        final JPopupMenu menu = new JPopupMenu();

        // A null level is read as debug logging being off, so the menu offers to enable it. Any
        // non-null level offers to disable it.
        if (configuration.getLoggingLevel() == null) {
            menu.add(new FineLoggingAction(this, "Enable Debug Logging"));
        } else {
            menu.add(new ClearLoggingAction(this, "Disable Debug Logging"));
        }

        menu.show((Component) event.getSource(), event.getX(), event.getY());
    }
}

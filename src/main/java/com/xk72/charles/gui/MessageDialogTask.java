/*
 * Shows an information dialog with the given message and title over the active window. A splash
 * screen, when present, is hidden around the call so the dialog is not covered, then shown again.
 */
package com.xk72.charles.gui;

import com.xk72.charles.gui.lib.ActiveWindowFinder;
import com.xk72.charles.gui.lib.ExtendedJOptionPane;

import java.awt.Window;

import javax.swing.JOptionPane;

class MessageDialogTask implements Runnable {

    final CharlesContext2 controller;
    final String message;
    final String title;

    MessageDialogTask(CharlesContext2 controller, String message, String title) {
        this.controller = controller;
        this.message = message;
        this.title = title;
    }

    @Override
    public void run() {

        if (controller.splash != null) {
            controller.splash.setVisible(false);
        }

        // May be null when no window is active; it is passed to showMessage unchanged.
        final Window closestActiveWindow = ActiveWindowFinder.getActiveWindow2();

        ExtendedJOptionPane.showMessage(
            closestActiveWindow,
            message,
            title,
            JOptionPane.INFORMATION_MESSAGE);

        if (controller.splash != null) {
            controller.splash.setVisible(true);
        }
    }
}

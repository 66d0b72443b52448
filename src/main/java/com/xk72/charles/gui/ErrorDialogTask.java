/*
 * Shows an error dialog over the active window, built from an optional message and an optional
 * exception message. A splash screen, when present, is hidden first so it cannot cover the dialog,
 * and is shown again once showMessage returns.
 */
package com.xk72.charles.gui;

import com.xk72.charles.gui.lib.ActiveWindowFinder;
import com.xk72.charles.gui.lib.ExtendedJOptionPane;

import java.awt.Window;

import javax.swing.JOptionPane;

class ErrorDialogTask implements Runnable {

    final CharlesContext2 controller;
    final String message;
    final Throwable error;
    final String title;

    ErrorDialogTask(CharlesContext2 controller, String message, Throwable error, String title) {
        this.controller = controller;
        this.message = message;
        this.error = error;
        this.title = title;
    }

    @Override
    public void run() {

        if (controller.splash != null) {
            controller.splash.setVisible(false);
        }

        // Null parts become empty, and trim drops the leading blank lines when only the error text
        // exists; e.g. message "Save failed" with error message "disk full" gives "Save
        // failed\n\ndisk full".
        String s = (message != null ? message : "") +
            ((error != null && error.getMessage() != null) ? "\n\n" + error.getMessage() : "");

        final Window closestActiveWindow = ActiveWindowFinder.getActiveWindow2();

        ExtendedJOptionPane.showMessage(
            closestActiveWindow,
            s.trim(),
            title,
            JOptionPane.ERROR_MESSAGE);


        if (controller.splash != null) {
            controller.splash.setVisible(true);
        }
    }
}

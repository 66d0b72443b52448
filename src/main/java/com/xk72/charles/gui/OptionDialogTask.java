/*
 * Asks the user to pick among options over the active window and hands the answer back through the
 * first slot of a caller-supplied array, because run() cannot return a value. A splash screen,
 * when present, is hidden during the question and restored afterwards. When no visible window
 * exists to host the dialog, a system notification carrying the message is raised first so the
 * prompt is noticed.
 */
package com.xk72.charles.gui;

import com.xk72.charles.gui.lib.ActiveWindowFinder;
import com.xk72.charles.gui.lib.ExtendedJOptionPane;

import java.awt.Window;

import javax.swing.JOptionPane;

class OptionDialogTask implements Runnable {

    final CharlesContext2 controller;
    final String message;
    /**
     * Needs at least one element; run() stores the result of showOptions in element 0, where the
     * caller reads it after the task has run.
     */
    final int[] result;
    final String title;
    final String body;
    final int optionType;
    final String[] options;
    final String initialOption;

    OptionDialogTask(
        CharlesContext2 controller,
        String message,
        int[] result,
        String title,
        String body,
        int optionType,
        String[] options,
        String initialOption) {
        this.controller = controller;
        this.message = message;
        this.result = result;
        this.title = title;
        this.body = body;
        this.optionType = optionType;
        this.options = options;
        this.initialOption = initialOption;
    }

    @Override
    public void run() {

        if (controller.splash != null) {
            controller.splash.setVisible(false);
        }

        Window closestActiveWindow = ActiveWindowFinder.getActiveWindow2();

        // With a null message no notification is raised, even when no window is visible.
        if ((closestActiveWindow == null || !closestActiveWindow.isVisible()) && message != null) {
            Notifier.showNotification("Charles Proxy", message);
        }

        result[0] = ExtendedJOptionPane.showOptions(
            closestActiveWindow,
            title,
            body,
            optionType,
            JOptionPane.QUESTION_MESSAGE,
            null,
            options,
            initialOption);

        if (controller.splash != null) {
            controller.splash.setVisible(true);
        }
    }
}

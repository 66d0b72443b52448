/*
 * Notifies the throttle settings controller on every change to the watched document, so the
 * controller can react to edits of the throttle text.
 */
package com.xk72.charles.gui.settings;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

class ThrottleDocumentListener implements DocumentListener {
    final ThrottleSettingsPanel panel;
    final ThrottleSettingsController controller;

    ThrottleDocumentListener(ThrottleSettingsController controller, ThrottleSettingsPanel panel) {
        this.controller = controller;
        this.panel = panel;
    }

    /**
     * Attribute-only changes are forwarded as well, not just text inserts and removals.
     */
    public void changedUpdate(final DocumentEvent e) {
        controller.onTextChanged();
    }

    public void insertUpdate(final DocumentEvent e) {
        controller.onTextChanged();
    }

    public void removeUpdate(final DocumentEvent e) {
        controller.onTextChanged();
    }
}

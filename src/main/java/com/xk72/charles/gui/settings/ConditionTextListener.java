/*
 * Re-validates the condition panel's regex whenever text is inserted into or removed from the
 * watched document.
 */
package com.xk72.charles.gui.settings;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

class ConditionTextListener implements DocumentListener {
    final HighlightSettingsPanel.ConditionPanel conditionPanel;

    ConditionTextListener(HighlightSettingsPanel.ConditionPanel panel) {
        this.conditionPanel = panel;
    }

    /**
     * Attribute changes do not alter the text, so there is nothing new to validate here.
     */
    public void changedUpdate(final DocumentEvent e) {
    }

    @Override
    public void insertUpdate(final DocumentEvent e) {
        conditionPanel.validateRegex();
    }

    @Override
    public void removeUpdate(final DocumentEvent e) {
        conditionPanel.validateRegex();
    }
}

/*
 * Enables the condition panel's name field only for header condition types, and disables it for
 * request method, response code and tag conditions.
 */
package com.xk72.charles.gui.settings;

import com.xk72.charles.config.CategoryConfiguration.ConditionType;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class ConditionTypeNameEnabler implements ItemListener {
    final HighlightSettingsPanel.ConditionPanel conditionPanel;

    ConditionTypeNameEnabler(HighlightSettingsPanel.ConditionPanel panel) {
        this.conditionPanel = panel;
    }

    public void itemStateChanged(final ItemEvent e) {
        // State change 1 is ItemEvent.SELECTED, so the deselection event for the previous type is
        // ignored and only the new type decides. Types not listed in the switch leave the field as
        // it was.
        if (e.getStateChange() == 1) {
            final ConditionType type = (ConditionType)e.getItem();
            switch (type) {
                case REQUEST_METHOD:
                case RESPONSE_CODE:
                case TAG: {
                    conditionPanel.name.setEnabled(false);
                    break;
                }
                case REQUEST_HEADER:
                case RESPONSE_HEADER: {
                    conditionPanel.name.setEnabled(true);
                    break;
                }
            }
        }
    }
}

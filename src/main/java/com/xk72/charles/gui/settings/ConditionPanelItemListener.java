/*
 * Re-runs the condition panel's regex validation on every item event, whether an item was selected
 * or deselected, so the check follows each option change.
 */
package com.xk72.charles.gui.settings;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class ConditionPanelItemListener implements ItemListener {
    final HighlightSettingsPanel.ConditionPanel conditionPanel;

    ConditionPanelItemListener(HighlightSettingsPanel.ConditionPanel panel) {
        this.conditionPanel = panel;
    }

    public void itemStateChanged(final ItemEvent e) {
        conditionPanel.validateRegex();
    }
}

/*
 * Recomputes whether a bound value is enabled each time the mode panel reports a change, using the
 * same rule as ToolModePanel.bindEnabledFor.
 */
package com.xk72.charles.tools.gui;

import com.xk72.charles.gui.lib.ValueBinding;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class ToolModeEnabledListener implements ChangeListener {
    final ValueBinding target;
    final boolean selectedOnly;
    final ToolModePanel owner;

    ToolModeEnabledListener(ToolModePanel parent, ValueBinding b, boolean selectedOnly) {
        this.owner = parent;
        this.target = b;
        this.selectedOnly = selectedOnly;
    }

    public void stateChanged(
            ChangeEvent e) {
        // Example: in selected-hosts mode with selectedOnly true, an enabled tool with "selected
        // only" unchecked gives false. In simple mode the result is just the tool's enabled state.
        target.setBindingEnabled(owner.isToolEnabled() && (!selectedOnly || owner.mode != ToolModePanel.MODE_SELECTED_HOSTS || owner.isSelectedOnly()));
    }
}

package com.xk72.charles.tools.gui;

import java.awt.Component;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class ToolModeComponentListener implements ChangeListener {
    final Component target;
    final boolean selectedOnly;
    final ToolModePanel owner;

    ToolModeComponentListener(ToolModePanel parent, Component c, boolean selectedOnly) {
        this.owner = parent;
        this.target = c;
        this.selectedOnly = selectedOnly;
    }

    public void stateChanged(ChangeEvent e) {
        target.setEnabled(owner.isEnabledFor(selectedOnly));
    }
}

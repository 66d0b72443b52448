/*
 * Mirrors a tool's activation state onto a button. Activation selects the button and deactivation
 * clears it, and each time the tooltip names the action a click would now take.
 */
package com.xk72.charles.gui;

import com.xk72.charles.tools.lib.CharlesTool;
import com.xk72.charles.tools.lib.ToolListener;

import javax.swing.AbstractButton;

class BreakpointsToolListener implements ToolListener {
    final AbstractButton button;
    final ToolBarFactory toolBar;

    BreakpointsToolListener(ToolBarFactory toolBar, AbstractButton abstractbutton) {
        this.toolBar = toolBar;
        button = abstractbutton;
    }

    public void toolActivated(CharlesTool charlestool) {
        button.setSelected(true);
        button.setToolTipText("Disable Breakpoints");
    }

    public void toolDeactivated(CharlesTool charlestool) {
        button.setSelected(false);
        button.setToolTipText("Enable Breakpoints");
    }
}

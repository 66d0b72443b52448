/*
 * Drives the breakpoints tool from a toggle control: a state change of 1, which is
 * ItemEvent.SELECTED, activates the tool, and any other change, such as deselection, deactivates
 * it.
 */
package com.xk72.charles.gui;

import com.xk72.charles.tools.breakpoints.IBreakpointsTool;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class BreakpointsToggleListener implements ItemListener {
    final IBreakpointsTool tool;
    final ToolBarFactory toolBar;

    BreakpointsToggleListener(ToolBarFactory toolBar, IBreakpointsTool breakpointstool) {
        this.toolBar = toolBar;
        tool = breakpointstool;
    }

    public void itemStateChanged(ItemEvent itemevent) {
        if (itemevent.getStateChange() == 1) {
            tool.activate(true);
        } else {
            tool.activate(false);
        }
    }
}

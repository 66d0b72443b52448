/*
 * Flips the breakpoints tool's active flag each time the tray checkbox changes. It then reads the
 * flag back from the tool, so the checkbox shows the tool's actual state rather than the state
 * that was clicked.
 */
package com.xk72.charles.gui;

import com.xk72.charles.tools.breakpoints.IBreakpointsTool;

import java.awt.CheckboxMenuItem;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class BreakpointsToggleListener2 implements ItemListener {
    final IBreakpointsTool tool;
    final CheckboxMenuItem item;

    BreakpointsToggleListener2 (IBreakpointsTool breakpoints, CheckboxMenuItem toggleBreakpoints) {
        this.tool = breakpoints;
        this.item = toggleBreakpoints;
    }

    @Override
    public void itemStateChanged (ItemEvent e) {
        tool.activate(!tool.isActive());
        item.setState(tool.isActive());
    }
}

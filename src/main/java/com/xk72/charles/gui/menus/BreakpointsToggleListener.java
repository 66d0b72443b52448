/*
 * Flips the breakpoints tool between active and inactive on each click of its menu item; the label
 * change comes from a separate tool listener.
 */
package com.xk72.charles.gui.menus;

import com.xk72.charles.tools.breakpoints.IBreakpointsTool;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class BreakpointsToggleListener implements ActionListener {

    final IBreakpointsTool tool;
    final ProxyMenu menu;

    BreakpointsToggleListener(ProxyMenu proxyMenu, IBreakpointsTool tool) {
        this.menu = proxyMenu;
        this.tool = tool;
    }

    public void actionPerformed(ActionEvent e) {
        tool.activate(!tool.isActive());
    }
}

/*
 * Keeps the breakpoints menu item's label in step with the tool. Activation sets "Disable
 * Breakpoints" and deactivation sets "Enable Breakpoints", so the text names the action a click
 * would take.
 */
package com.xk72.charles.gui.menus;

import com.xk72.charles.tools.lib.CharlesTool;
import com.xk72.charles.tools.lib.ToolListener;

import javax.swing.JMenuItem;

class BreakpointsToolListener implements ToolListener {

    final JMenuItem menuItem;
    final ProxyMenu menu;

    BreakpointsToolListener(ProxyMenu proxyMenu, JMenuItem breakpointsItem) {
        this.menu = proxyMenu;
        this.menuItem = breakpointsItem;
    }

    public void toolDeactivated(CharlesTool tool) {
        menuItem.setText("Enable Breakpoints");
    }

    public void toolActivated(CharlesTool tool) {
        menuItem.setText("Disable Breakpoints");
    }
}

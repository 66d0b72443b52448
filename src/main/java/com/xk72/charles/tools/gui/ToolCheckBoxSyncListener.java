package com.xk72.charles.tools.gui;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

/**
 * An ItemListener that keeps the menu item's selection in line with the
 * tool's active state.
 */
class ToolCheckBoxSyncListener implements ItemListener {

    final CharlesGUITool tool;
    final ToolCheckBoxMenuItem menuItem;

    ToolCheckBoxSyncListener(ToolCheckBoxMenuItem menuItem, CharlesGUITool charlesGUITool) {
        this.menuItem = menuItem;
        this.tool = charlesGUITool;
    }

    public void itemStateChanged(ItemEvent e) {
        // Pushes the tool state back onto the menu item so clicks cannot leave the check mark out
        // of step with the tool.
        if (menuItem.isSelected() != tool.isActive()) {
            menuItem.setSelected(tool.isActive());
        }
    }
}

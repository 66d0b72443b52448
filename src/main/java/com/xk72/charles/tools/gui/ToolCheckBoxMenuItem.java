/*
 * Menu item driven by the tool's action, with its check mark held to the tool's active state: one
 * listener resets the mark to the tool's state on each item change, and another follows activation
 * events. An accelerator is set only when requested and the tool has one.
 */
package com.xk72.charles.tools.gui;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.KeyStroke;

/**
 * A JCheckBoxMenuItem that automatically synchronizes with the given
 * CharlesGUITool.
 */
public class ToolCheckBoxMenuItem extends JCheckBoxMenuItem {

    public ToolCheckBoxMenuItem(CharlesGUITool tool) {
        this(tool, false);
    }

    public ToolCheckBoxMenuItem(CharlesGUITool tool, boolean includeAccelerator) {
        super(tool.getAction());

        setSelected(tool.isActive());

        addItemListener(new ToolCheckBoxSyncListener(this, tool));
        tool.addToolListener(new ToolCheckBoxMenuItemListener(this));
        if (includeAccelerator) {
            KeyStroke accelerator = tool.getAccelerator();
            if (accelerator != null) {
                setAccelerator(accelerator);
            }
        }
    }
}

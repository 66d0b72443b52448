/*
 * Opens a tool's settings panel in a dialog over the active window, or toggles the tool's
 * activation when the tool offers no panel.
 */
package com.xk72.charles.tools.lib;

import com.xk72.charles.gui.lib.ActiveWindowFinder;
import com.xk72.charles.gui.settings.SettingsDialog;
import com.xk72.charles.gui.settings.SettingsPanel;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * An action that shows a tool's {@link SettingsPanel} in a dialog.
 */
public class ToolSettingsPanelAction extends AbstractAction {
    private final SettingsPanelTool tool;
    private SettingsDialog dialog;
    private final boolean showApply;

    public ToolSettingsPanelAction(SettingsPanelTool tool) {
        this(tool, false);
    }

    public ToolSettingsPanelAction(SettingsPanelTool tool, boolean showApply) {
        // The label is set once at construction from getSettingsPanelActionName and is not
        // refreshed later.
        super(tool.getSettingsPanelActionName());
        this.tool = tool;
        this.showApply = showApply;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        SettingsPanel settingsPanel = tool.getSettingsPanel();
        if (settingsPanel != null) {
            // A dialog that is still showing is reused. A hidden or never-created one is rebuilt,
            // owned by the currently active frame or dialog.
            if (dialog == null || !dialog.isVisible()) {
                Window window = ActiveWindowFinder.getActiveWindow2();
                if (window instanceof Frame) {
                    dialog = new SettingsDialog((Frame) window, tool.getName() + " Settings", settingsPanel);
                } else {
                    dialog = new SettingsDialog((Dialog) window, tool.getName() + " Settings", settingsPanel);
                }
                dialog.setShowApply(showApply);
            }

            dialog.setVisible(true);
        } else {
            // Without a panel, each invocation flips the tool's current active state.
            tool.activate(!tool.isActive());
        }
    }
}

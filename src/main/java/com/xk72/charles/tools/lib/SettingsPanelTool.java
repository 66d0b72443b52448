package com.xk72.charles.tools.lib;

import com.xk72.charles.gui.settings.SettingsPanel;

import javax.swing.Action;

/**
 * A tool that provides its settings as a {@link SettingsPanel}.
 *
 */
public abstract class SettingsPanelTool extends AbstractCharlesTool {
    protected ToolSettingsPanelAction settingsPanelAction;

    public SettingsPanelTool(String name) {
        super(name);
    }

    /**
     * Returns the configuration panel for this tool. The panel can be shown by
     * a standalone dialog, or another container.
     * <p>
     * If this tool has no configuration panel, then null will be returned.
     */
    public abstract SettingsPanel getSettingsPanel();

    /**
     * Returns the action associated with this tool.
     * <p>
     * The default implementation lazily creates a {@link ToolSettingsPanelAction}
     * for this tool.
     */
    @Override
    public Action getAction() {
        // Created once and reused, so the action name is fixed from hasSettingsPanel at first
        // call.
        if (settingsPanelAction == null) {
            settingsPanelAction = new ToolSettingsPanelAction(this);
        }
        return settingsPanelAction;
    }

    /**
     * Returns true if a configuration panel exists.
     */
    public abstract boolean hasSettingsPanel();

    /**
     * Specifies the name of the action. This is typically the tool name and an
     * ellipsis to indicate that this action shows a window.
     */
    public String getSettingsPanelActionName() {
        // Adds a single ellipsis character, so "Rewrite" becomes "Rewrite…" when a settings panel
        // exists.
        return hasSettingsPanel() ? getName() + "\u2026" : getName();
    }
}

/*
 * Settings panel for a simple filter tool. It edits the owning tool's
 * SelectedHostsToolConfiguration and runs the tool's update when changes are saved.
 */
package com.xk72.charles.tools;

import com.xk72.charles.tools.gui.SelectedHostsToolSettingsPanel;
import com.xk72.charles.tools.lib.SelectedHostsToolConfiguration;

class AbstractSimpleFilterTool$MySettingsPanel extends SelectedHostsToolSettingsPanel<SelectedHostsToolConfiguration> {

    final AbstractSimpleFilterTool tool;

    public AbstractSimpleFilterTool$MySettingsPanel(AbstractSimpleFilterTool tool, String name, String description) {
        super(name, description);
        this.tool = tool;
        // Called only after tool is assigned, since getConfiguration and getHelp read it.
        init();
    }

    @Override
    protected SelectedHostsToolConfiguration getConfiguration() {
        return (SelectedHostsToolConfiguration) tool.getConfiguration();
    }

    @Override
    protected SelectedHostsToolConfiguration newConfiguration() {
        return new SelectedHostsToolConfiguration();
    }

    /**
     * No extra controls after the mode panel.
     */
    @Override
    protected void afterModePanel() {

    }

    @Override
    protected void configurationUpdated() {
        // Reruns update so the filter follows the saved settings.
        tool.update();
    }

    @Override
    public String getHelp() {
        return tool.getHelp();
    }

}

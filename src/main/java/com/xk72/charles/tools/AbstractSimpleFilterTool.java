package com.xk72.charles.tools;

import com.xk72.charles.gui.settings.SettingsPanel;

/**
 * Convenience class for tools selecting locations of interest, but otherwise not doing anything in particular.
 */
public abstract class AbstractSimpleFilterTool extends AbstractLocationSelectingTool {

    public AbstractSimpleFilterTool(String name) {
        super(name);
    }

    @Override
    public SettingsPanel getSettingsPanel() {
        return new AbstractSimpleFilterTool$MySettingsPanel(this, getName(), getDescription());
    }

    @Override
    public boolean hasSettingsPanel() {
        return true;
    }

    protected abstract String getDescription();

    protected abstract String getHelp();

}

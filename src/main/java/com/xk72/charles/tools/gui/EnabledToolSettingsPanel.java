/*
 * Base settings panel for tools that need only an on/off switch: an optional blurb followed by a
 * simple-mode ToolModePanel. Subclasses add their own fields and implement populate and
 * importConfiguration.
 */
package com.xk72.charles.tools.gui;

import com.xk72.charles.gui.lib.FormUtils;
import com.xk72.charles.gui.settings.AbstractImportExportSettingsPanel;
import com.xk72.charles.tools.lib.EnabledToolConfiguration;

public abstract class EnabledToolSettingsPanel<T extends EnabledToolConfiguration>
        extends AbstractImportExportSettingsPanel<T> {

    protected final ToolModePanel pMode;
    private final String blurb;

    public EnabledToolSettingsPanel(String toolName) {
        this(toolName, null);
    }

    public EnabledToolSettingsPanel(String toolName, String blurb) {
        super(toolName);

        this.blurb = blurb;

        pMode = new ToolModePanel(getTitle(), ToolModePanel.MODE_SIMPLE);
        // The one-argument constructor passes a null blurb, and then only the mode panel is added.
        if (this.blurb != null) {
            add(FormUtils.createBlurb(this.blurb));
        }
        add(pMode.getPanel());
    }

    /**
     * The enabled flag is stored first and populate then fills the subclass's own fields, so
     * subclasses never handle that flag.
     */
    protected void getPanelConfiguration(T configuration) {
        configuration.setToolEnabled(pMode.isToolEnabled());
        populate(configuration);
    }

    protected abstract void populate(T configuration);

    /**
     * The checkbox is set before importConfiguration runs, so bound controls already reflect the
     * enabled state while the subclass loads its values.
     */
    protected void setPanelConfiguration(T configuration) {
        pMode.setToolEnabled(configuration.isToolEnabled());
        importConfiguration(configuration);
    }

    protected abstract void importConfiguration(T configuration);
}

/*
 * Base settings panel for tools that apply to all or only selected locations: an optional help
 * blurb, a selected-hosts ToolModePanel, whatever the subclass adds in afterModePanel, then a
 * locations table. The table is bound to the mode panel, so it is enabled only when the tool is
 * enabled and "selected only" is checked. Configuration moves in both directions through
 * getPanelConfiguration and setPanelConfiguration.
 */
package com.xk72.charles.tools.gui;

import com.xk72.charles.config.LocationPatternConfiguration;
import com.xk72.charles.gui.lib.FormUtils;
import com.xk72.charles.gui.lib.LocationsTableHelper;
import com.xk72.charles.gui.settings.AbstractImportExportSettingsPanel;
import com.xk72.charles.tools.lib.SelectedHostsToolConfiguration;
import com.xk72.util.ObjectUtils;

public abstract class SelectedHostsToolSettingsPanel<T extends SelectedHostsToolConfiguration>
        extends AbstractImportExportSettingsPanel<T> {

    private LocationsTableHelper hostsTable;
    protected ToolModePanel pMode;
    private String help;

    /**
     * Builds no controls: pMode and hostsTable stay null, so the configuration methods need the
     * two-argument constructor.
     */
    public SelectedHostsToolSettingsPanel(String title) {
        super(title);
    }

    public SelectedHostsToolSettingsPanel(String title, String help) {
        this(title);

        this.help = help;

        pMode = new ToolModePanel(getTitle(), ToolModePanel.MODE_SELECTED_HOSTS);
        hostsTable = new LocationsTableHelper();
        pMode.bindEnabled(hostsTable);
        if (this.help != null) {
            add(FormUtils.createBlurb(this.help));
        }
        add(pMode.getPanel());
        // Called from the constructor, before a subclass's own constructor body and field
        // initializers have run.
        afterModePanel();
        hostsTable.addTo(this);
    }

    protected abstract void afterModePanel();

    protected void getPanelConfiguration(T configuration) {
        configuration.setToolEnabled(pMode.isToolEnabled());
        configuration.setUseSelectedLocations(pMode.isSelectedOnly());
        // Each save wraps the table's current rows in a new LocationPatternConfiguration.
        configuration.setLocations(new LocationPatternConfiguration(hostsTable.getTableModel().getRows()));
    }

    protected void setPanelConfiguration(T configuration) {
        pMode.setToolEnabled(configuration.isToolEnabled());
        pMode.setSelectedOnly(configuration.isUseSelectedLocations());
        hostsTable.getTableModel().setRows(ObjectUtils.cloneAll(configuration.getLocations().getLocationPatterns()));
    }

}

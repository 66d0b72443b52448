/*
 * Settings panel for WhitelistTool, with a blocking-action selector and a table of location
 * patterns, both bound to pMode for enabling. importConfiguration fills the controls from a
 * configuration, populate copies them back into one, and configurationUpdated refreshes the tool.
 */
package com.xk72.charles.tools;

import com.renleto.CharlesContext;
import com.xk72.charles.config.LocationPatternConfiguration;
import com.xk72.charles.gui.lib.EnableAwareJPanel;
import com.xk72.charles.gui.lib.FormUtils;
import com.xk72.charles.gui.lib.LocationsTableHelper;
import com.xk72.charles.tools.gui.EnabledToolSettingsPanel;
import com.xk72.util.ObjectUtils;

import javax.swing.JComboBox;
import javax.swing.JLabel;

class WhitelistTool$MySettingsPanel extends EnabledToolSettingsPanel<WhitelistTool.WhitelistConfiguration> {

    private static final long serialVersionUID = 1L;

    final WhitelistTool tool;

    private final JComboBox<String> actionSelector;

    private final LocationsTableHelper hostsTable;

    public WhitelistTool$MySettingsPanel(WhitelistTool tool, String name) {
        super(name, CharlesContext.getInstance().getBundle().getString("tools.Whitelist.blurb"));
        this.tool = tool;
        setHelp(ctx.getBundle().getString("tools.Whitelist.help"));

        // The item order defines the stored action: index 0 drops the connection and index 1
        // returns a 403. populate stores the selected index as it is, so reordering these items
        // changes what saved values mean.
        actionSelector = new JComboBox<String>();
        actionSelector.addItem("Drop connection");
        actionSelector.addItem("Return 403 response");
        final EnableAwareJPanel wActionSelect = new EnableAwareJPanel(FormUtils.createRowLayout());
        wActionSelect.add(new JLabel("Blocking action:"));
        wActionSelect.add(actionSelector);
        pMode.bindComponentEnabled(wActionSelect, false);
        add(wActionSelect);

        hostsTable = new LocationsTableHelper();
        pMode.bindEnabled(hostsTable);
        hostsTable.addTo(this);
    }

    @Override
    protected WhitelistTool.WhitelistConfiguration getConfiguration() {
        return (WhitelistTool.WhitelistConfiguration) tool.getConfiguration();
    }

    @Override
    protected WhitelistTool.WhitelistConfiguration newConfiguration() {
        return new WhitelistTool.WhitelistConfiguration();
    }

    @Override
    protected void configurationUpdated() {
        tool.update();
    }

    @Override
    protected void populate(WhitelistTool.WhitelistConfiguration config) {
        config.setAction(actionSelector.getSelectedIndex());
        config.setLocations(new LocationPatternConfiguration(hostsTable.getTableModel().getRows()));
    }

    @Override
    protected void importConfiguration(WhitelistTool.WhitelistConfiguration config) {
        // A stored action other than -1, 0 or 1 makes setSelectedIndex throw
        // IllegalArgumentException, since the selector has two items.
        actionSelector.setSelectedIndex(config.getAction());
        // The table gets the result of cloneAll over the configured patterns, and populate later
        // builds a fresh LocationPatternConfiguration from the table rows.
        hostsTable.getTableModel().setRows(ObjectUtils.cloneAll(config.getLocations().getLocationPatterns()));
    }

}

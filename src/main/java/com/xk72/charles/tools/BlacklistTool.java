package com.xk72.charles.tools;

import com.renleto.CharlesContext;
import com.xk72.charles.config.Configuration;
import com.xk72.charles.config.LocationPatternConfiguration;
import com.xk72.charles.gui.lib.EnableAwareJPanel;
import com.xk72.charles.gui.lib.FormUtils;
import com.xk72.charles.gui.lib.LocationsTableHelper;
import com.xk72.charles.gui.settings.SettingsPanel;
import com.xk72.charles.tools.gui.EnabledToolSettingsPanel;
import com.xk72.charles.tools.lib.EnabledToolConfiguration;
import com.xk72.charles.tools.lib.SelectedHostsToolConfiguration;
import com.xk72.util.ObjectUtils;

import javax.swing.JComboBox;
import javax.swing.JLabel;

/**
 * Tool that blocks the locations in its list; the blocking action comes from
 * BlacklistTool.BlacklistConfiguration.
 */
public class BlacklistTool extends AbstractLocationSelectingTool {

    public BlacklistTool() {
        super(CharlesContext.getInstance().getBundle().getString("tools.Blacklist.name"));
    }

    @Override
    public SettingsPanel getSettingsPanel() {
        return new BlacklistTool.MySettingsPanel(this, getName());
    }

    @Override
    public boolean hasSettingsPanel() {
        return true;
    }

    @Override
    public Class<? extends Configuration> getConfigurationClass() {
        return BlacklistTool.BlacklistConfiguration.class;
    }

    @Override
    protected boolean isConfigEnabled(EnabledToolConfiguration config) {
        // The filter runs only while the configuration's enabled flag is set.
        return config.isToolEnabled();
    }

    @Override
    protected CharlesToolFilter createFilter() {
        return new BlacklistFilter(this);
    }

    /**
     * Block list settings: the blocked locations and what happens to a request for one of them, 0 to
     * drop the connection or 1 to return an error response.
     */
    public static class BlacklistConfiguration extends SelectedHostsToolConfiguration {
        private int action;

        public int getAction() {
            return action;
        }

        public void setAction(int action) {
            this.action = action;
        }
    }

    /**
     * Settings form for the block list: a blocking action selector plus a table of blocked locations.
     */
    static class MySettingsPanel extends EnabledToolSettingsPanel<BlacklistTool.BlacklistConfiguration> {

        private static final long serialVersionUID = 1L;

        final BlacklistTool tool;

        private final JComboBox<String> actionSelector;

        private final LocationsTableHelper hostsTable;

        public MySettingsPanel(BlacklistTool tool, String name) {
            super(name, CharlesContext.getInstance().getBundle().getString("tools.Blacklist.blurb"));
            this.tool = tool;
            setHelp(ctx.getBundle().getString("tools.Blacklist.help"));

            // Item order defines the stored action: index 0 drops the connection and index 1 returns
            // 403, so items must not be reordered.
            actionSelector = new JComboBox<String>();
            actionSelector.addItem("Drop connection");
            actionSelector.addItem("Return 403 response");
            final EnableAwareJPanel wActionSelect = new EnableAwareJPanel(FormUtils.createRowLayout());
            wActionSelect.add(new JLabel("Blocking action:"));
            wActionSelect.add(actionSelector);
            // Ties the selector to the mode switch so it is enabled or disabled with it.
            pMode.bindComponentEnabled(wActionSelect, false);
            add(wActionSelect);

            hostsTable = new LocationsTableHelper();
            // Registers the table with the mode switch as well.
            pMode.bindEnabled(hostsTable);
            hostsTable.addTo(this);
        }

        @Override
        protected BlacklistTool.BlacklistConfiguration getConfiguration() {
            return (BlacklistTool.BlacklistConfiguration) tool.getConfiguration();
        }

        @Override
        protected BlacklistTool.BlacklistConfiguration newConfiguration() {
            return new BlacklistTool.BlacklistConfiguration();
        }

        @Override
        protected void configurationUpdated() {
            // Pushes the saved configuration to the tool so filters pick it up.
            tool.update();
        }

        @Override
        protected void populate(BlacklistTool.BlacklistConfiguration config) {
            // Stores the selected index itself, which is why item order matters.
            config.setAction(actionSelector.getSelectedIndex());
            config.setLocations(new LocationPatternConfiguration(hostsTable.getTableModel().getRows()));
        }

        @Override
        protected void importConfiguration(BlacklistTool.BlacklistConfiguration config) {
            actionSelector.setSelectedIndex(config.getAction());
            // Rows are cloned so table edits do not change the stored configuration until it is saved.
            hostsTable.getTableModel().setRows(ObjectUtils.cloneAll(config.getLocations().getLocationPatterns()));
        }
    }
}

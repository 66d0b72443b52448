/*
 * Settings panel for the external DNS resolver, made of a tool-mode switch, a resolver address
 * field and a host location table, all loaded from and saved to ExternalDNSResolverConfiguration.
 * setPanelConfiguration copies the stored values and cloned rules into the widgets, and
 * getPanelConfiguration writes them back. preSave stops the save when the tool is enabled without
 * an address. After an update the proxy manager is told to reload its external resolver settings.
 */
package com.xk72.charles.gui.settings;

import com.xk72.charles.config.ExternalDNSResolverConfiguration;
import com.xk72.charles.gui.lib.EnableAwareJLabel;
import com.xk72.charles.gui.lib.LocationsTableHelper;
import com.xk72.charles.tools.gui.ToolModePanel;
import com.xk72.net.LocationRule;
import com.xk72.util.Strings;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JTextField;

public class ExternalDNSResolverSettingsPanel extends AbstractImportExportSettingsPanel<ExternalDNSResolverConfiguration> {

    private final ToolModePanel mode;

    private final JTextField externalResolverAddress = new JTextField();
    private final LocationsTableHelper helper;

    public ExternalDNSResolverSettingsPanel() {
        super("External DNS Resolver");

        mode = new ToolModePanel(getTitle(), 2, "hosts");
        add(mode.getPanel());

        add(new EnableAwareJLabel("External Resolver Address:", externalResolverAddress), "label, grow 0, split 2");
        add(externalResolverAddress);
        // The address field's enabled state follows the tool mode instead of being set by hand
        // elsewhere in this class.
        mode.bindComponentEnabled(externalResolverAddress, false);

        // The table starts empty and in host mode; setPanelConfiguration replaces its rows.
        helper = new LocationsTableHelper(new ArrayList<LocationRule>(), LocationsTableHelper.Mode.HOST);
        helper.setRowHeight(100);
        mode.bindEnabled(helper);
        helper.addTo(this);
    }

    @Override
    protected ExternalDNSResolverConfiguration getConfiguration() {
        return ctx.getConfiguration().getExternalDNSResolverConfiguration();
    }

    @Override
    protected ExternalDNSResolverConfiguration newConfiguration() {
        return new ExternalDNSResolverConfiguration();
    }

    @Override
    protected void getPanelConfiguration(final ExternalDNSResolverConfiguration configuration) {
        configuration.setEnabled(mode.isToolEnabled());
        configuration.setSelectedLocations(mode.isSelectedOnly());
        configuration.setExternalResolverAddress(externalResolverAddress.getText());
        configuration.getLocations().setLocationPatterns(helper.getTableModel().getRows());
    }

    @Override
    protected void setPanelConfiguration(final ExternalDNSResolverConfiguration configuration) {
        mode.setToolEnabled(configuration.isEnabled());
        mode.setSelectedOnly(configuration.isSelectedLocations());
        externalResolverAddress.setText(configuration.getExternalResolverAddress());

        // Each rule is cloned, so edits in the table don't alter the stored configuration's rules
        // until getPanelConfiguration copies the table rows back.
        final List<LocationRule> rows = new ArrayList<LocationRule>();
        for (LocationRule rule : configuration.getLocations().getLocationPatterns()) {
            rows.add(rule.clone());
        }
        helper.getTableModel().setRows(rows);
    }

    @Override
    protected void configurationUpdated() {
        ctx.getProxyManager().updateExternalDNSResolverConfiguration();
    }

    @Override
    public boolean preSave() throws SettingsException {
        // The superclass check runs first; if it declines, its false is returned and the address
        // is not checked.
        if (!super.preSave()) {
            return false;
        }
        // When the tool is off the check is skipped, so an empty address can be kept while
        // disabled. When the tool is on and the address is blank, an exception is thrown rather
        // than false being returned.
        if (mode.isToolEnabled() && Strings.isBlank(externalResolverAddress.getText())) {
            throw new SettingsException("The External Resolver Address must be specified in order to enable the External DNS Resolver");
        }
        return true;
    }
}

/*
 * Settings panel that edits the access-control configuration: a table of allowed address ranges
 * and a checkbox for prompting on unauthorized connections. setPanelConfiguration fills the
 * checkbox and table from a configuration, and getPanelConfiguration copies the checkbox state and
 * the table rows back into one. After an update, the proxy manager is asked to reload access
 * control, so the running proxy picks up the new rules.
 */
package com.xk72.charles.gui.settings;

import com.xk72.charles.config.AccessControlConfiguration;
import com.xk72.charles.gui.lib.ValueBinding;
import com.xk72.util.ObjectUtils;

import javax.swing.JCheckBox;

public class ACLSettingsPanel extends AbstractImportExportSettingsPanel<AccessControlConfiguration> {
    private final ACLSettingsPanel$ACLTableModel aclTableModel = new ACLSettingsPanel$ACLTableModel(this);
    private final JCheckBox warn;

    public ACLSettingsPanel() {
        super("Access Control");

        // The binding builds the table around the range model and carries the help text shown
        // above it.
        final ValueBinding binding = new ValueBinding<>(aclTableModel);
        binding.setSelectionMode(0);
        binding.getTable().setShowGrid(true);
        binding.setDescription("This access control list determines who can use this Charles instance. The localhost (this machine) is always included. The default access control list is empty, meaning that no one can use Charles except from this computer.\n\nIf you would like to enable other machines to connect to this Charles instance enter IP addresses below, eg. 192.168.2.35 or fe80::7751:8349:cfe2:d2cc. You can also specify subnets, eg. 192.168.2.0/24 or fc00::/64.To allow anyone to access Charles enter 0.0.0.0/0 for IPv4 connections and ::/0 for IPv6.");
        binding.addTo(this);

        warn = new JCheckBox("Prompt to allow unauthorized connections");
        add(warn);
    }

    @Override
    protected AccessControlConfiguration getConfiguration() {
        return ctx.getConfiguration().getAccessControlConfiguration();
    }

    @Override
    protected AccessControlConfiguration newConfiguration() {
        return new AccessControlConfiguration();
    }

    @Override
    protected void getPanelConfiguration(AccessControlConfiguration configuration) {
        // The checkbox becomes the configuration's warn flag, and the current table rows become
        // its address ranges.
        configuration.setWarn(warn.isSelected());
        configuration.setIpRanges(aclTableModel.getRows());
    }

    @Override
    protected void setPanelConfiguration(AccessControlConfiguration configuration) {
        warn.setSelected(configuration.isWarn());
        aclTableModel.setRows(ObjectUtils.cloneAll(configuration.getIpRanges()));
    }

    @Override
    protected void configurationUpdated() {
        // Saving the configuration alone is not shown to affect the running proxy; this reload is
        // the step that applies it.
        ctx.getProxyManager().reloadAccessControl();
    }
}

/*
 * Settings panel with a single checkbox for preferring IPv6 on dual-stack hosts. It maps that
 * checkbox to and from DNSConfiguration, and asks the proxy manager to refresh its DNS resolver
 * once the configuration has been updated.
 */
package com.xk72.charles.gui.settings;

import com.xk72.charles.config.DNSConfiguration;

import javax.swing.JCheckBox;

public class DNSSettingsPanel extends AbstractImportExportSettingsPanel<DNSConfiguration> {

    private final JCheckBox preferIPv6addresses = new JCheckBox("Prefer IPv6 addresses when connecting to dual-stack hosts");

    public DNSSettingsPanel() {
        super("DNS");

        add(preferIPv6addresses, "gapy u");
    }

    @Override
    protected DNSConfiguration getConfiguration() {
        return ctx.getConfiguration().getDNSConfiguration();
    }

    @Override
    protected DNSConfiguration newConfiguration() {
        return new DNSConfiguration();
    }

    @Override
    protected void getPanelConfiguration(DNSConfiguration configuration) {
        configuration.setPreferIPv6addresses(preferIPv6addresses.isSelected());
    }

    @Override
    protected void setPanelConfiguration(DNSConfiguration configuration) {
        preferIPv6addresses.setSelected(configuration.isPreferIPv6addresses());
    }

    @Override
    protected void configurationUpdated() {
        // Runs once the stored configuration has changed and hands the update on to the proxy
        // manager's DNS resolver.
        ctx.getProxyManager().refreshDnsResolver();
    }

}

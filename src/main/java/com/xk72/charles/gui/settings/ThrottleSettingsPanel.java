/*
 * Edits the throttling configuration using three parts: a tool-mode panel that turns the tool on
 * and chooses whether only the listed hosts are throttled, a table of host rules, and a controller
 * panel for the global throttle setting and presets. setPanelConfiguration copies a configuration
 * into these widgets and into the customPresets list, getPanelConfiguration reads them back, and
 * configurationUpdated pushes the result to the proxy manager. Package-level helpers let other
 * code look up presets by setting or name and persist custom presets immediately.
 */
package com.xk72.charles.gui.settings;

import com.renleto.CharlesContext;
import com.xk72.charles.config.ThrottlingConfiguration;
import com.xk72.charles.config.ThrottlingConfiguration.ThrottleHost;
import com.xk72.charles.config.ThrottlingConfiguration.ThrottlePreset;
import com.xk72.charles.gui.lib.FormUtils;
import com.xk72.charles.gui.lib.LocationsTableHelper;
import com.xk72.charles.tools.gui.ToolModePanel;
import com.xk72.net.LocationRule;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;

public class ThrottleSettingsPanel
        extends AbstractImportExportSettingsPanel<ThrottlingConfiguration> {

    private final ToolModePanel pMode;
    /**
     * Custom presets known to the panel; setPanelConfiguration refills this list, and both
     * getPanelConfiguration and saveCustomPresets write it back.
     */
    final List<ThrottlePreset> customPresets = new ArrayList<ThrottlePreset>();

    /**
     * Controller for the global throttle form; it receives this panel when it is constructed.
     */
    private final ThrottleSettingsController globalConfig;


    private final LocationsTableHelper helper;

    @SuppressWarnings("unchecked")
    public ThrottleSettingsPanel() {
        super(CharlesContext.getInstance().getBundle()
                .getString("tools.Throttling.name"));
        setHelp(CharlesContext.getInstance().getBundle()
                .getString("tools.Throttling.help"));

        pMode = new ToolModePanel(getTitle(), 2, "hosts");
        add(pMode.getPanel());

        // The table starts empty and is filled later by setPanelConfiguration.
        helper = new LocationsTableHelper(new ArrayList(), com.xk72.charles.gui.lib.LocationsTableHelper.Mode.PROTOCOL_HOST_PORT);
        helper.setRowHeight(100);
        // Binds the host table's enabled state to the tool-mode panel.
        pMode.bindEnabled(helper);
        helper.addTo(this);

        FormUtils.addSeparator(this);

        globalConfig = new ThrottleSettingsController(this);
        final JPanel panel = globalConfig.getPanel();
        pMode.bindComponentEnabled(panel, false);
        add(panel);
    }

    @Override
    protected ThrottlingConfiguration getConfiguration() {
        return ctx.getConfiguration().getThrottlingConfiguration();
    }

    @Override
    protected ThrottlingConfiguration newConfiguration() {
        return new ThrottlingConfiguration();
    }

    @Override
    protected void getPanelConfiguration(
            final ThrottlingConfiguration configuration) {
        try {
            // preSave calls the same readConfiguration, so validation errors are reported there; a
            // SettingsException at this point is rethrown unchecked.
            configuration.configure(globalConfig.readConfiguration());
        }
        catch (SettingsException e) {
            throw new IllegalStateException("Unexpected SettingsException", e);
        }

        configuration.setSelectedHosts(pMode.isSelectedOnly());

        final List<ThrottleHost> list = new ArrayList<ThrottleHost>();

        // Each table rule becomes a ThrottleHost made from its location and enabled flag, and the
        // stored host list is replaced as a whole.
        for (final LocationRule rule : helper.getTableModel().getRows())
            list.add(new ThrottleHost(
                    rule.getLocation(), rule.isEnabled()));
        configuration.getHosts().setList(list);
        // Hands over the panel's own list object, whereas saveCustomPresets hands over a fresh
        // ArrayList copy.
        configuration.setCustomPresets(customPresets);
    }

    /**
     * Writes a copy of the custom presets straight into the live configuration and saves the
     * config at once, without going through the panel's normal save.
     */
    final void saveCustomPresets() {
        getConfiguration().setCustomPresets(new ArrayList<ThrottlePreset>(customPresets));
        CharlesContext.getInstance().saveConfig();
    }

    @Override
    protected void setPanelConfiguration(
            final ThrottlingConfiguration configuration) {
        // Clearing before addAll stops repeated loads from piling up duplicate presets.
        customPresets.clear();
        customPresets.addAll(configuration.getCustomPresets());
        // This must follow the refill, because it rebuilds the controller's presets from
        // customPresets.
        applyCustomPresets();

        // The tool shows as enabled if the proxy is already throttling or the panel already showed
        // it enabled, so loading never switches it off.
        pMode.setToolEnabled(ctx.getProxyManager().isThrottling()
                || pMode.isToolEnabled()); // Keep enabled if already enabled
        pMode.setSelectedOnly(configuration.isSelectedHosts());
        globalConfig.setThrottleSetting(configuration.getGlobalThrottleSetting());

        final List<LocationRule> hostList = new ArrayList<LocationRule>();

        // Each host is cloned into a new list, so edits made in the table act on the copies.
        for (final ThrottlingConfiguration.ThrottleHost hostRule : configuration
                .getHosts().getList())
            hostList.add(hostRule.clone());
        helper.getTableModel().setRows(hostList); // it's a new list,
        // don't need to clone
    }

    private void applyCustomPresets() {
        // Clears the controller's presets, then adds each custom preset again in list order.
        globalConfig.resetPresets();
        for (final ThrottlePreset preset : customPresets)
            applyPreset(preset);
    }

    private void applyPreset(final ThrottlePreset preset) {
        globalConfig.addPreset(preset);
    }

    private void applyGlobalValue(final Object value) {
        globalConfig.setValue(value);
    }

    @Override
    protected void configurationUpdated() {
        // Throttling is refreshed with the saved settings before it is switched on or off to match
        // the tool-mode state.
        ctx.getProxyManager().refreshThrottling();
        ctx.getProxyManager().setThrottling(pMode.isToolEnabled());
    }

    ThrottlingConfiguration.ThrottlePreset findPresetBySetting(
            final ThrottlingConfiguration.ThrottleSetting setting) {
        // Built-in presets are checked before custom ones, so when a setting matches both, the
        // built-in preset is returned; a null setting or no match returns null.
        if (setting == null)
            return null;
        for (final ThrottlingConfiguration.PermanentThrottlePreset preset : ThrottlingConfiguration.PRESETS)
            if (preset.contentEquals(setting))
                return preset;
        for (final ThrottlingConfiguration.ThrottlePreset preset : customPresets)
            if (preset.contentEquals(setting))
                return preset;
        return null;
    }

    boolean hasPresetNamed(final String name) {
        // Names are compared case-sensitively, first against built-in presets and then custom
        // ones; a null name throws NullPointerException.
        for (final ThrottlingConfiguration.PermanentThrottlePreset preset : ThrottlingConfiguration.PRESETS)
            if (name.equals(preset.getName()))
                return true;
        for (final ThrottlingConfiguration.ThrottlePreset preset : customPresets)
            if (name.equals(preset.getName()))
                return true;
        return false;
    }

    String formatNumber(final double number) {
        // Whole values lose their fraction: 5.0 gives "5" and 2.5 gives "2.5". A value such as
        // 1e10 casts to Integer.MAX_VALUE, compares unequal, and prints as "1.0E10".
        return number == (int) number ? "" + (int) number : "" + number;
    }

    @Override
    public boolean preSave() throws SettingsException {
        // A SettingsException thrown here propagates before the superclass check runs, so an
        // invalid global form stops the save; the returned value is discarded.
        globalConfig.readConfiguration(); // Validate the global throttle settings
        return super.preSave();
    }
}

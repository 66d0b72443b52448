/*
 * Settings panel for the focus host list. A location table in protocol, host and port mode is
 * filled from FocusConfiguration and written back to it. After an update, the stored hosts are
 * passed to the LocationPatternManager given to the constructor.
 */
package com.xk72.charles.gui.settings;

import com.renleto.CharlesContext;
import com.xk72.charles.config.FocusConfiguration;
import com.xk72.charles.config.LocationPatternConfiguration;
import com.xk72.charles.gui.lib.FormUtils;
import com.xk72.charles.gui.lib.LocationsTableHelper;
import com.xk72.charles.gui.session.LocationPatternManager;
import com.xk72.net.LocationRule;
import com.xk72.util.ObjectUtils;

import java.util.ArrayList;

public class FocusSettingsPanel extends AbstractImportExportSettingsPanel<FocusConfiguration> {

    private final LocationPatternManager focusManager;
    private final LocationsTableHelper locations;

    public FocusSettingsPanel(LocationPatternManager focusManager) {
        super(CharlesContext.getInstance().getBundle().getString("settings.focussed.name"));

        setHelp(ctx.getBundle().getString("settings.focussed.help"));

        this.focusManager = focusManager;
        // The table starts empty; setPanelConfiguration replaces its rows.
        locations = new LocationsTableHelper(new ArrayList<LocationRule>(), LocationsTableHelper.Mode.PROTOCOL_HOST_PORT);

        add(FormUtils.createBlurb(ctx.getBundle().getString("settings.focussed.blurb")));

        locations.addTo(this);
    }

    @Override
    protected FocusConfiguration getConfiguration() {
        return ctx.getConfiguration().getFocusConfiguration();
    }

    @Override
    protected FocusConfiguration newConfiguration() {
        return new FocusConfiguration();
    }

    @Override
    protected void getPanelConfiguration(final FocusConfiguration configuration) {
        configuration.setHosts(new LocationPatternConfiguration(locations.getTableModel().getRows()));
    }

    @Override
    protected void setPanelConfiguration(final FocusConfiguration configuration) {
        // Rows are cloned with ObjectUtils.cloneAll, so table edits don't change the stored
        // patterns until getPanelConfiguration copies the table rows back.
        locations.getTableModel().setRows(ObjectUtils.cloneAll(configuration.getHosts().getLocationPatterns()));
    }

    @Override
    protected void configurationUpdated() {
        // Reads the hosts from the context's configuration through getConfiguration, not from the
        // table rows, so edits not yet written to that configuration are not passed on.
        focusManager.setConfiguration(getConfiguration().getHosts());
    }
}

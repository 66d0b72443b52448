/*
 * Filter tool whose configuration holds a set of selected locations and a flag for using only
 * them. Selecting or deselecting a location changes the configuration, reruns update and saves.
 * The filter stays installed only while the tool is enabled and either all locations are used or
 * at least one is selected. A SelectedLocationsListener registered in the constructor reacts to
 * changes of the locations and of this tool's configuration entry.
 */
package com.xk72.charles.tools;

import com.renleto.CharlesContext;
import com.xk72.charles.config.Configuration;
import com.xk72.charles.tools.lib.EnabledToolConfiguration;
import com.xk72.charles.tools.lib.SelectedHostsToolConfiguration;
import com.xk72.net.Location;
import com.xk72.net.LocationMatcher;
import com.xk72.proxy.ProxyEvent;

public abstract class AbstractLocationSelectingTool extends AbstractFilterTool implements LocationSelectingTool {

    public AbstractLocationSelectingTool(String name) {
        super(name);
        SelectedLocationsListener pcl = new SelectedLocationsListener(this);
        ((SelectedHostsToolConfiguration) getConfiguration()).addPropertyChangeListener(
                "locations", pcl);
        // Also registered under the tool's config key, so replacing the whole configuration
        // interrupts connections too.
        CharlesContext.getInstance().getConfiguration().getToolConfiguration().addPropertyChangeListener(
                getConfigKey(), pcl);
    }

    @Override
    public Class<? extends Configuration> getConfigurationClass() {
        return SelectedHostsToolConfiguration.class;
    }

    @Override
    protected boolean isConfigEnabled(EnabledToolConfiguration etc) {
        // True when enabled and either not limited to selected locations or with at least one
        // selected. Example: enabled, selected-only mode and an empty list give false, so update
        // removes or withholds the filter.
        if (super.isConfigEnabled(etc)) {
            SelectedHostsToolConfiguration shtc = (SelectedHostsToolConfiguration) etc;
            return !shtc.isToolEnabled() ||
                    !shtc.isUseSelectedLocations() ||
                    shtc.getLocations().hasLocations();
        } else {
            return false;
        }
    }

    @Override
    public boolean selectLocation(Location location) {
        SelectedHostsToolConfiguration selectedHostsConfig =
                (SelectedHostsToolConfiguration) getConfiguration();
        // False means the configuration was unchanged, and nothing is rerun or saved.
        if (selectedHostsConfig.selectLocation(location)) {
            update();
            context.saveConfig();
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean deselectLocation(Location location) {
        SelectedHostsToolConfiguration selectedHostsConfig =
                (SelectedHostsToolConfiguration) getConfiguration();
        if (selectedHostsConfig.deselectLocation(location)) {
            update();
            context.saveConfig();
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean isSelectedLocation(Location location) {
        SelectedHostsToolConfiguration selectedHostsConfig =
                (SelectedHostsToolConfiguration) getConfiguration();
        // Checks the patterns whatever the mode, unlike matchesEvent.
        return LocationMatcher.matches(location, selectedHostsConfig.getLocations().getLocationPatterns());
    }

    protected boolean matchesEvent(ProxyEvent event) {
        SelectedHostsToolConfiguration selectedHostsConfig =
                (SelectedHostsToolConfiguration) getConfiguration();
        // A disabled tool or all-locations mode lets every event through.
        if (!selectedHostsConfig.isToolEnabled() || !selectedHostsConfig.isUseSelectedLocations()) {
            return true;
        }
        return LocationMatcher.matches(event.toLocation(), selectedHostsConfig.getLocations().getLocationPatterns());
    }

    protected boolean isUsingAllLocations() {
        SelectedHostsToolConfiguration selectedHostsConfig =
                (SelectedHostsToolConfiguration) getConfiguration();
        return selectedHostsConfig.isToolEnabled() && !selectedHostsConfig.isUseSelectedLocations();
    }

}

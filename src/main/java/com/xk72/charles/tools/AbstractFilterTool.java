/*
 * Base for tools that work by putting a CharlesToolFilter into the proxy's listener chain. The
 * tool counts as active exactly while the filter field is non-null. update compares that with what
 * the configuration asks for, then creates and registers a filter or unregisters it. activate
 * flips the enabled flag, runs update and saves. The configuration must be an
 * EnabledToolConfiguration.
 */
package com.xk72.charles.tools;

import com.xk72.charles.config.Configuration;
import com.xk72.charles.tools.lib.EnabledToolConfiguration;
import com.xk72.charles.tools.lib.LocationUsingToolConfiguration;
import com.xk72.charles.tools.lib.SelectedHostsToolConfiguration;
import com.xk72.charles.tools.lib.SettingsPanelTool;

public abstract class AbstractFilterTool extends SettingsPanelTool {

    protected CharlesToolFilter filter;

    public AbstractFilterTool(String name) {
        super(name);
    }

    /**
     * Does nothing when already active. Otherwise it switches a selected-hosts configuration to
     * selected locations before enabling.
     */
    public void activatePreferSelectedHosts() {
        if (isActive()) {
            return;
        }
        Configuration configuration = getConfiguration();
        if (configuration instanceof SelectedHostsToolConfiguration) {
            ((SelectedHostsToolConfiguration) configuration).setUseSelectedLocations(true);
        }
        activate(true);
    }

    @Override
    public boolean isSupportsActivate() {
        return true;
    }

    @Override
    public boolean isActivatable() {
        return true;
    }

    @Override
    public void activate(boolean activate) {
        EnabledToolConfiguration etc = (EnabledToolConfiguration) getConfiguration();
        // Only a real change runs update and saves, so repeating the same call does nothing.
        if (etc.isToolEnabled() != activate) {
            etc.setToolEnabled(activate);
            update();
            context.saveConfig();
        }
    }

    /**
     * Hook for subclasses that need more than the enabled flag before the filter is installed.
     */
    protected boolean isConfigEnabled(EnabledToolConfiguration etc) {
        return etc.isToolEnabled();
    }

    @Override
    public void update() {
        EnabledToolConfiguration etc = (EnabledToolConfiguration) getConfiguration();
        if (isConfigEnabled(etc)) {
            if (!isActive()) {
                if (etc instanceof LocationUsingToolConfiguration) {
                    // Open connections to the configured locations are dropped before the filter
                    // is added, and again before it is removed below.
                    context.getProxyManager().interruptConnections(
                            ((LocationUsingToolConfiguration) etc).getUsedLocations());
                }
                filter = createFilter();
                // The filter gets its configuration before it is added, so no request reaches it
                // unconfigured.
                filter.update(etc);
                context.getProxyManager().addProxyListener(filter);
                fireToolActivated();
            }
            // Runs on every update, so an active filter picks up each configuration change. On
            // activation this is the filter's second update call.
            filter.update(etc);
        } else if (isActive()) {
            if (etc instanceof LocationUsingToolConfiguration) {
                context.getProxyManager().interruptConnections(
                        ((LocationUsingToolConfiguration) etc).getUsedLocations());
            }
            context.getProxyManager().removeProxyListener(filter);
            filter = null;
            fireToolDeactivated();
        }
    }

    @Override
    public boolean isActive() {
        return filter != null;
    }

    protected abstract CharlesToolFilter createFilter();

}

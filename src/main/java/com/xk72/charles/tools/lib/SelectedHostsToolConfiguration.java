package com.xk72.charles.tools.lib;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.xk72.charles.config.AbstractConfiguration;
import com.xk72.charles.config.CharlesConfiguration;
import com.xk72.charles.config.LocationPatternConfiguration;
import com.xk72.charles.lib.DefaultLocationMatch;
import com.xk72.net.LocationRule;
import com.xk72.net.LocationMatcher;
import com.xk72.net.Location;

import java.util.Collection;

/**
 * Base configuration class for tools that have the ability to limit themselves to selected hosts.
 */
@XStreamAlias("selectedHostsTool")
public class SelectedHostsToolConfiguration extends AbstractConfiguration implements
    EnabledToolConfiguration,
    LocationUsingToolConfiguration {
    /** Mode: disabled */
    @Deprecated
    private static final int MODE_DISABLED = 0;
    /** Mode: enabled for all hosts */
    @Deprecated
    private static final int MODE_ENABLED = 1;
    /** Mode: enabled for selected hosts */
    @Deprecated
    private static final int MODE_SELECTED = 2;
    /** Selected locations configuration */
    private LocationPatternConfiguration locations = new LocationPatternConfiguration();
    /** Should this tool be enabled? */
    private boolean toolEnabled;
    /** Should location configuration be used? */
    private boolean useSelectedLocations;

    @Override
    public void init(final CharlesConfiguration configuration) {
        super.init(configuration);
        this.locations.init();
    }

    /**
     * Configures the specified host for tool use. If the location is already selected, then no action is taken.
     *
     * @param location
     * 		The location to select
     * @return whether the host had to actually be selected
     */
    public boolean selectLocation(final Location location) {
        // Works on the live configuration object and passes it back to setLocations only to fire
        // the "locations" change event.
        final LocationPatternConfiguration locations = getLocations();
        // The false argument is passed to findRule; the result may be a rule that is present but
        // disabled.
        final LocationRule rule =
            LocationMatcher.findMatch(location, locations.getLocationPatterns(),
                false);
        if (rule == null) {
            locations.addLocationPattern(new DefaultLocationMatch(location));
            setLocations(locations);
            return true;
        } else if (!rule.isEnabled()) {
            // A disabled rule for exactly this location is turned back on; a disabled rule that
            // only covers it, such as a wider pattern, is left alone and a new exact rule is
            // added.
            if (rule.getLocation() != null && rule.getLocation().equals(location)) {
                // Re-enable
                rule.setEnabled(true);
            } else {
                locations.addLocationPattern(new DefaultLocationMatch(location));
            }
            setLocations(locations);
            return true;
        } else {
            // Already selected
            return false;
        }
    }

    /**
     * Deselects a host so that this tool does not act on it again.
     *
     * @param location
     * 		The location to deselect
     * @return always true
     */
    public boolean deselectLocation(final Location location) {
        final LocationPatternConfiguration locations = getLocations();
        // Removes only the first matching rule; any other rules that also match this location stay
        // in place.
        final LocationRule rule =
            LocationMatcher.findMatch(location, locations.getLocationPatterns());
        if (rule != null) {
            locations.removeLocationPattern(rule);
            setLocations(locations);
            return true;
        }
        // Returns true even when no rule matched, so callers cannot tell whether anything changed.
        return true;
    }

    @Deprecated
    public void setEnabled(final boolean enabled) {
        if (enabled && !isToolEnabled()) {
            // Picks a legacy mode, which sets both toolEnabled and useSelectedLocations at once.
            if (this.locations == null) {
                setMode(MODE_ENABLED);
            } else {
                setMode(MODE_SELECTED);
            }
        } else if (!enabled && isToolEnabled()) {
            setMode(MODE_DISABLED);
        }
    }

    @Override
    public boolean isToolEnabled() {
        return this.toolEnabled;
    }

    @Override
    public void setToolEnabled(final boolean toolEnabled) {
        this.toolEnabled = toolEnabled;
    }

    public boolean isUseSelectedLocations() {
        return this.useSelectedLocations;
    }

    public void setUseSelectedLocations(final boolean useSelectedLocations) {
        this.useSelectedLocations = useSelectedLocations;
    }

    @Deprecated
    public void setSelectedHosts(final boolean selectedHosts) {
        setUseSelectedLocations(selectedHosts);
    }

    /**
     * Returns the location configuration.
     */
    public LocationPatternConfiguration getLocations() {
        return this.locations;
    }

    @Override
    public Collection<? extends LocationRule> getUsedLocations() {
        return this.locations.getLocationPatterns();
    }

    public void setLocations(final LocationPatternConfiguration locations) {
        this.locations = locations;
        // Can be null before init, so setting locations then fires no event. The old value is
        // passed as null, so listeners are always notified.
        if (propertyChangeSupport != null) {
            propertyChangeSupport.firePropertyChange("locations", null, locations);
        }
    }

    // FOR BACKWARDS COMPATIBILITY....

    @Deprecated
    public LocationPatternConfiguration getHosts() {
        return this.locations;
    }

    @Deprecated
    public void setMode(final int mode) {
        // Values other than 0, 1 or 2 leave both flags unchanged.
        switch (mode) {
            case MODE_DISABLED:
                this.toolEnabled = false;
                this.useSelectedLocations = false;
                break;
            case MODE_ENABLED:
                this.toolEnabled = true;
                this.useSelectedLocations = false;
                break;
            case MODE_SELECTED:
                this.toolEnabled = true;
                this.useSelectedLocations = true;
                break;
        }
    }
}

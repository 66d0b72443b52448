/*
 * Pairs a Location with an enabled flag, which starts true, to serve as a LocationRule. Equality
 * and the hash code combine both fields, so two entries for the same location differ when only one
 * is enabled. clone copies field by field, so the copy shares the same Location object.
 */
package com.xk72.charles.lib;

import com.xk72.net.Location;
import com.xk72.net.LocationRule;

/**
 * A location pattern that can be switched on and off, as kept in the location lists of the
 * configuration.
 */
public class DefaultLocationMatch implements LocationRule, Cloneable {

    private Location location;
    private boolean enabled = true;

    public DefaultLocationMatch() {
    }

    public DefaultLocationMatch(Location location) {
        this.location = location;
    }

    @Override
    public Location getLocation() {
        return location;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public DefaultLocationMatch clone() {
        try {
            return (DefaultLocationMatch) super.clone();
        } catch (CloneNotSupportedException e) {
            return null;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof DefaultLocationMatch)) {
            return false;
        }
        DefaultLocationMatch other = (DefaultLocationMatch) o;
        return enabled == other.enabled && (location == null ? other.location == null : location.equals(other.location));
    }

    @Override
    public int hashCode() {
        return (location != null ? location.hashCode() : 0) * 31 + (enabled ? 1 : 0);
    }

    @Override
    public String toString() {
        // Shows only the location, or "null" when none is set, and never the enabled flag.
        return String.valueOf(location);
    }
}

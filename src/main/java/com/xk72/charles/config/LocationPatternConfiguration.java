package com.xk72.charles.config;

import com.xk72.net.LocationRule;

import java.util.ArrayList;
import java.util.List;

/**
 * An ordered list of location rules, such as the hosts a setting applies to.
 */
public class LocationPatternConfiguration extends AbstractConfiguration {

    private List<LocationRule> locationPatterns = new ArrayList<LocationRule>();

    public LocationPatternConfiguration() {
    }

    public LocationPatternConfiguration(List<? extends LocationRule> locationPatterns) {
        // Copies the list, so later changes to the caller's list do not reach this configuration.
        this.locationPatterns = new ArrayList<LocationRule>(locationPatterns);
    }

    /**
     * A list missing from a saved file reads as empty.
     */
    public void init() {
        // The field can be null when a saved file had no list. Every other method assumes a
        // non-null list, so this must run before use.
        if (locationPatterns == null) {
            locationPatterns = new ArrayList<LocationRule>();
        }
    }

    @Override
    public void init(CharlesConfiguration configuration) {
        super.init(configuration);
        init();
    }

    public List<LocationRule> getLocationPatterns() {
        return locationPatterns;
    }

    public void setLocationPatterns(List<? extends LocationRule> locationPatterns) {
        // Copies the list. Listeners get null as the old value, not the previous list.
        this.locationPatterns = new ArrayList<LocationRule>(locationPatterns);
        firePropertyChange("locationPatterns", null, this.locationPatterns);
    }

    public void addLocationPattern(LocationRule rule) {
        // Adding or removing a rule fires no property change.
        locationPatterns.add(rule);
    }

    public void removeLocationPattern(LocationRule rule) {
        locationPatterns.remove(rule);
    }

    /**
     * True if an equal rule is in the list.
     */
    public boolean containsLocationPattern(LocationRule rule) {
        return locationPatterns.contains(rule);
    }

    public boolean hasLocations() {
        return !locationPatterns.isEmpty();
    }

    public boolean isEmpty() {
        return locationPatterns.isEmpty();
    }

    /**
     * A new list holding the same rules.
     */
    public LocationPatternConfiguration copy() {
        // The copy has its own list but shares the rule objects, so editing a rule through the
        // copy edits it here too.
        return new LocationPatternConfiguration(locationPatterns);
    }

    /**
     * A new list holding a clone of each rule.
     */
    public LocationPatternConfiguration deepCopy() {
        List<LocationRule> rules = new ArrayList<LocationRule>(locationPatterns.size());
        for (LocationRule rule : locationPatterns) {
            // Clones each rule so the copy can be edited on its own.
            rules.add(rule.clone());
        }
        return new LocationPatternConfiguration(rules);
    }
}

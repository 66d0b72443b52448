package com.xk72.charles.config;

/**
 * An outside DNS server to resolve through, for all hosts or for the selected locations.
 */
public class ExternalDNSResolverConfiguration extends AbstractConfiguration {

    private boolean enabled;
    private String externalResolverAddress;
    private boolean selectedLocations;
    private LocationPatternConfiguration locations = new LocationPatternConfiguration();
    /** Seconds a lookup is cached; null leaves the resolver's own value. */
    private Integer ttl;
    /** Seconds a failed lookup is cached; null leaves the resolver's own value. */
    private Integer negativeTtl;

    /**
     * Passes the configuration on to the nested locations; a list set later through setLocations
     * gets no init here.
     */
    @Override
    public void init(CharlesConfiguration configuration) {
        super.init(configuration);
        locations.init(configuration);
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Of this class's setters, only enabled fires a change, so listeners miss edits to the
     * address, locations and TTLs.
     */
    public void setEnabled(boolean enabled) {
        boolean old = this.enabled;
        this.enabled = enabled;
        firePropertyChange("enabled", old, enabled);
    }

    public String getExternalResolverAddress() {
        return externalResolverAddress;
    }

    public void setExternalResolverAddress(String externalResolverAddress) {
        this.externalResolverAddress = externalResolverAddress;
    }

    public boolean isSelectedLocations() {
        return selectedLocations;
    }

    /**
     * When false, the resolver is used for all hosts and the locations are kept but not applied.
     */
    public void setSelectedLocations(boolean selectedLocations) {
        this.selectedLocations = selectedLocations;
    }

    public LocationPatternConfiguration getLocations() {
        return locations;
    }

    public void setLocations(LocationPatternConfiguration locations) {
        this.locations = locations;
    }

    public Integer getTtl() {
        return ttl;
    }

    public void setTtl(Integer ttl) {
        this.ttl = ttl;
    }

    public Integer getNegativeTtl() {
        return negativeTtl;
    }

    public void setNegativeTtl(Integer negativeTtl) {
        this.negativeTtl = negativeTtl;
    }
}

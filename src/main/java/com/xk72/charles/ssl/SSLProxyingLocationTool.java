package com.xk72.charles.ssl;

import com.renleto.CharlesContext;
import com.xk72.charles.config.LocationPatternConfiguration;
import com.xk72.charles.lib.DefaultLocationMatch;
import com.xk72.net.Location;
import com.xk72.net.LocationMatcher;
import com.xk72.net.LocationRule;

/**
 * Turns SSL proxying on and off for single locations, through the SSL locations of the proxy
 * settings.
 */
public class SSLProxyingLocationTool {

	/**
	 * Whether SSL proxying applies to the location: it is included and not excluded.
	 */
	public boolean isSelectedLocation(Location location) {
		return LocationMatcher.matches(location, getIncluded().getLocationPatterns())
				&& !LocationMatcher.matches(location, getExcluded().getLocationPatterns());
	}

	/**
	 * Adds the location to the included locations, or switches its rule back on.
	 */
	public void selectLocation(Location location) {
		LocationPatternConfiguration included = getIncluded();
		LocationRule rule = LocationMatcher.findMatch(location, included.getLocationPatterns(), false);
		if (rule != null && !rule.isEnabled() && location.equals(rule.getLocation())) {
			rule.setEnabled(true);
		} else {
			included.addLocationPattern(new DefaultLocationMatch(location));
		}
		apply();
	}

	/**
	 * Removes the included rules that match the location.
	 */
	public void deselectLocation(Location location) {
		LocationPatternConfiguration included = getIncluded();
		LocationRule rule;
		while ((rule = LocationMatcher.findMatch(location, included.getLocationPatterns())) != null) {
			included.removeLocationPattern(rule);
		}
		apply();
	}

	private LocationPatternConfiguration getIncluded() {
		return CharlesContext.getInstance().getConfiguration().getProxyConfiguration().getSSLLocations();
	}

	private LocationPatternConfiguration getExcluded() {
		return CharlesContext.getInstance().getConfiguration().getProxyConfiguration().getSSLExcludeLocations();
	}

	private void apply() {
		CharlesContext.getInstance().saveConfig();
		CharlesContext.getInstance().getProxyManager().applyProxyConfiguration();
	}
}

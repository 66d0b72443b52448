package com.xk72.charles.tools;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.xk72.charles.tools.lib.LocationUsingToolConfiguration;
import com.xk72.net.LocationRule;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * XStream stores this type under the alias mapLocal.
 */
@XStreamAlias("mapLocal")
public class MapLocalTool$MapLocalConfiguration extends AbstractEnabledToolConfiguration implements LocationUsingToolConfiguration {
	private List<MapLocalTool$MapLocalConfiguration$MapLocalMapping> mappings = new ArrayList<MapLocalTool$MapLocalConfiguration$MapLocalMapping>();
	
	public List<MapLocalTool$MapLocalConfiguration$MapLocalMapping> getMappings() {
		// Returns the live list, so callers that edit it change this configuration directly.
		return mappings;
	}
	
	public void setMappings(List<MapLocalTool$MapLocalConfiguration$MapLocalMapping> mappings) {
		this.mappings = mappings;
	}

	@Override
	public Collection<? extends LocationRule> getUsedLocations() {
		// Every mapping is reported, including disabled ones.
		return getMappings();
	}
}

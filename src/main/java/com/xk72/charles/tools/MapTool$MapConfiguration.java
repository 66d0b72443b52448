package com.xk72.charles.tools;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.xk72.charles.tools.lib.LocationUsingToolConfiguration;
import com.xk72.net.LocationRule;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * XStream stores this type under the alias map.
 */
@XStreamAlias("map")
public class MapTool$MapConfiguration extends AbstractEnabledToolConfiguration implements LocationUsingToolConfiguration {
	private List<MapTool$MapConfiguration$MapMapping> mappings = new ArrayList<MapTool$MapConfiguration$MapMapping>();
	
	public List<MapTool$MapConfiguration$MapMapping> getMappings() {
		// Returns the live list. Callers that edit it change the configuration.
		return mappings;
	}
	
	public void setMappings(List<MapTool$MapConfiguration$MapMapping> mappings) {
		this.mappings = mappings;
	}

	@Override
	public Collection<? extends LocationRule> getUsedLocations() {
		// All mappings are reported, enabled or not.
		return getMappings();
	}
}

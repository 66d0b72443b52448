package com.xk72.charles.tools;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.xk72.net.Location;
import com.xk72.net.LocationRule;
import com.xk72.util.MemberAnnotation;
import com.xk72.util.TypeAnnotation;
import com.xk72.charles.lib.Switchable;

/**
 * XStream alias for saved settings. New mappings start enabled, with preserveHostHeader off.
 */
@XStreamAlias("mapMapping")
@MemberAnnotation
@TypeAnnotation
public class MapTool$MapConfiguration$MapMapping implements Switchable, LocationRule, Cloneable {
	private Location sourceLocation;
	private Location destLocation;
	private boolean preserveHostHeader = false;
	private boolean enabled = true;
	
	public MapTool$MapConfiguration$MapMapping() {
		// nothing here
	}
	
	public MapTool$MapConfiguration$MapMapping(Location sourceLocation, Location destLocation) {
		this.sourceLocation = sourceLocation;
		this.destLocation = destLocation;
	}

	/**
	 * Legacy constructor. The source goes through the Location constructor, while the destination
	 * is parsed as a URL with parseURL.
	 */
	@Deprecated
	public MapTool$MapConfiguration$MapMapping(String source, String dest) {
		this.sourceLocation = new Location(source);
		this.destLocation = Location.parseURL(dest);
	}
	
	@Override
	public MapTool$MapConfiguration$MapMapping clone() {
		// The shallow copy shares both Location objects. Cloneable is implemented, so null is
		// never returned.
		try {
			return (MapTool$MapConfiguration$MapMapping) super.clone();
		} catch (CloneNotSupportedException e) {
			return null;
		}
	}

	public Location getDestLocation() {
		return destLocation;
	}
	
	public void setDestLocation(Location destLocation) {
		this.destLocation = destLocation;
	}
	
	public Location getSourceLocation() {
		return sourceLocation;
	}
	
	public void setSourceLocation(Location sourceLocation) {
		this.sourceLocation = sourceLocation;
	}
	
	public boolean isPreserveHostHeader() {
		return preserveHostHeader;
	}
	
	public void setPreserveHostHeader(boolean preserveHostHeader) {
		this.preserveHostHeader = preserveHostHeader;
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
	public Location getLocation() {
		// The source location is what rules match against.
		return getSourceLocation();
	}

	/**
	 * Legacy string accessors. The getters always return null, and a non-null source is turned
	 * into sourceLocation.
	 */
	@Deprecated
	public String getSource() {
		return null;
	}
	
	@Deprecated
	public void setSource(String source) {
		if(source != null) {
			sourceLocation = new Location(source);
		}
	}

	@Deprecated
	public String getDest() {
		return null;
	}
	
	@Deprecated
	public void setDest(String dest) {
		// A non-null destination is parsed as a URL. Null keeps the current destLocation.
		if(dest != null) {
			destLocation = Location.parseURL(dest);
		}
	}
}

package com.xk72.charles.tools;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.xk72.net.Location;
import com.xk72.net.LocationRule;
import com.xk72.util.MemberAnnotation;
import com.xk72.util.TypeAnnotation;
import com.xk72.charles.lib.Switchable;

/**
 * XStream reads and writes this type under the alias mapLocalMapping, so renaming the alias breaks
 * saved settings. New mappings start enabled and case-sensitive.
 */
@XStreamAlias("mapLocalMapping")
@MemberAnnotation
@TypeAnnotation
public class MapLocalTool$MapLocalConfiguration$MapLocalMapping implements Switchable, LocationRule, Cloneable {
	private Location sourceLocation;
	private String dest;
	private boolean enabled = true;
	private boolean caseSensitive = true;
	
	public MapLocalTool$MapLocalConfiguration$MapLocalMapping() {
		// nothing here
	}
	
	public MapLocalTool$MapLocalConfiguration$MapLocalMapping(Location sourceLocation, String dest, boolean caseSensitive) {
		this.sourceLocation = sourceLocation;
		this.dest = dest;
		this.caseSensitive = caseSensitive;
	}
	
	/**
	 * Object.clone makes a shallow copy, so the clone shares sourceLocation. This class implements
	 * Cloneable, so the null branch is never taken.
	 */
	@Override
	public MapLocalTool$MapLocalConfiguration$MapLocalMapping clone() {
		try {
			return (MapLocalTool$MapLocalConfiguration$MapLocalMapping) super.clone();
		} catch (CloneNotSupportedException e) {
			return null;
		}
	}

	public String getDest() {
		return dest;
	}
	
	public void setDest(String dest) {
		this.dest = dest;
	}
	
	public Location getSourceLocation() {
		return sourceLocation;
	}
	
	public void setSourceLocation(Location sourceLocation) {
		this.sourceLocation = sourceLocation;
	}

	@Override
	public boolean isEnabled() {
		return enabled;
	}

	@Override
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public boolean isCaseSensitive() {
		return caseSensitive;
	}
	
	public void setCaseSensitive(boolean caseSensitive) {
		this.caseSensitive = caseSensitive;
	}
	
	/**
	 * Rule matching reads the same field as getSourceLocation.
	 */
	@Override
	public Location getLocation() {
		return sourceLocation;
	}
	
	/**
	 * Legacy string form of the source. The getter always returns null.
	 */
	@Deprecated
	public String getSource() {
		return null;
	}
	
	@Deprecated
	public void setSource(String source) {
		// A null source leaves the current location unchanged.
		if(source != null) {
			sourceLocation = new Location(source);
		}
	}
}

package com.xk72.net;

import java.util.Comparator;

/**
 * Orders location rules by their pattern as written, ignoring case; rules without a location come
 * first.
 */
public class LocationPatternComparator implements Comparator<LocationRule>
{
	@Override
	public int compare(LocationRule rule1, LocationRule rule2)
	{
		Location location1 = rule1.getLocation();
		Location location2 = rule2.getLocation();
		if (location1 == null || location2 == null)
		{
			// Gives -1, 0 or 1: a null location comes first, and two null locations are equal. The
			// rules themselves must not be null.
			return (location1 == null ? 0 : 1) - (location2 == null ? 0 : 1);
		}
		return location1.toCanoncialString().compareToIgnoreCase(location2.toCanoncialString());
	}
}

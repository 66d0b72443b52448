package com.xk72.util;

/**
 * This class provides a unique object that acts as a multi-value key in a map.
 * 
 **/

class PatternKey {
	private final String pattern;
	private final int flags;
	
	public PatternKey(String pattern, int flags) {
		this.pattern = pattern;
		this.flags = flags;
	}
	
	@Override
	public int hashCode() {
		// Equal keys have equal pattern text and flags, so they always produce the same hash.
		return flags ^ pattern.hashCode();
	}
	
	@Override
	public boolean equals(Object another) {
		// Casts without a type check, so comparing with a different type throws ClassCastException
		// instead of returning false.
		PatternKey anotherKey = (PatternKey)another;
		return (flags == anotherKey.flags) && pattern.equals(anotherKey.pattern);
	}
}

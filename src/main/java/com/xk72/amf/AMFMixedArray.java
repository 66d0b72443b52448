package com.xk72.amf;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * An associative AMF array: named members in the order they were read. AMF values are compared
 * by identity, as references to them are.
 */
public class AMFMixedArray extends LinkedHashMap<String, Object> implements AMFContainer, AMFTypedValue, AMFReferenceSource {

	/**
	 * A copy, so the keys can be indexed, or the map changed while walking them.
	 */
	public List<String> getKeysInOrder() {
		return new ArrayList<String>(keySet());
	}

	public String getType() {
		return "Mixed Array";
	}

	@Override
	public boolean equals(Object o) {
		// Arrays with equal members stay distinct, as the identity reference tables track them.
		return this == o;
	}

	@Override
	public int hashCode() {
		return System.identityHashCode(this);
	}
}

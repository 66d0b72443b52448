package com.xk72.amf;

import java.util.ArrayList;

/**
 * A dense AMF array. Arrays are compared by identity, as references to them are.
 */
public class AMFArray extends ArrayList<Object> implements AMFReferenceSource {

	public AMFArray() {
	}

	public AMFArray(int capacity) {
		super(capacity);
	}

	@Override
	public boolean equals(Object o) {
		// Two arrays with equal items stay distinct, matching how the reference tables track them;
		// hashCode must agree.
		return this == o;
	}

	@Override
	public int hashCode() {
		return System.identityHashCode(this);
	}
}

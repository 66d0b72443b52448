package com.xk72.amf;

/**
 * A reference to a value that appeared earlier in the same AMF value.
 */
public class AMFReference implements AMFTypedValue {
	private final AMFReferenceSource source;
	private final int index;

	/**
	 * index is the position in the table it was read from. AMFSerializer ignores it and numbers
	 * references by its own tables.
	 */
	public AMFReference(AMFReferenceSource source, int index) {
		this.source = source;
		this.index = index;
	}

	public AMFReferenceSource getSource() {
		return source;
	}

	public int getIndex() {
		return index;
	}

	public String getType() {
		return "Reference";
	}

	@Override
	public String toString() {
		// Shown as "#3" for index 3.
		return "#" + index;
	}
}

/*
 * Records a Vector's element kind, whether its length is fixed, and, for object vectors, the
 * element class name. getType turns these three into an ActionScript-style label.
 */
package com.xk72.amf;

/**
 * An AMF3 Vector of int, uint, Number or objects.
 */
public class AMFVector extends AMFArray implements AMFTypedValue {
	public static final int INT = 0x0D;
	public static final int UINT = 0x0E;
	public static final int DOUBLE = 0x0F;
	public static final int OBJECT = 0x10;

	private final int kind;
	private final boolean fixed;
	private final String objectTypeName;

	public AMFVector(int kind, boolean fixed, String objectTypeName) {
		this.kind = kind;
		this.fixed = fixed;
		this.objectTypeName = objectTypeName;
	}

	public int getKind() {
		return kind;
	}

	public boolean isFixed() {
		return fixed;
	}

	public String getObjectTypeName() {
		return objectTypeName;
	}

	public String getType() {
		switch (kind) {
			case INT: return "Vector.<int>";
			case UINT: return "Vector.<uint>";
			case DOUBLE: return "Vector.<Number>";
			// Any kind other than the three numeric ones lands here, OBJECT included. A null or
			// empty class name shows as *, e.g. "Vector.<*>", and "Foo" gives "Vector.<Foo>".
			default: return "Vector.<" + (objectTypeName != null && objectTypeName.length() > 0 ? objectTypeName : "*") + ">";
		}
	}
}

package com.xk72.amf;

import java.util.ArrayList;
import java.util.List;

/**
 * The class of an AMF object: its name, its sealed member names, and whether it takes dynamic
 * members or reads and writes itself (externalizable).
 */
public class AMFClassDefinition {
	private String className;
	private final boolean dynamic;
	private final boolean externalizable;
	private final List<String> sealedMembers;

	public AMFClassDefinition(String className, boolean dynamic, boolean externalizable, List<String> sealedMembers) {
		this.className = className;
		this.dynamic = dynamic;
		this.externalizable = externalizable;
		// A null list becomes an empty, mutable list, so getSealedMembers never returns null. A
		// given list is kept, not copied.
		this.sealedMembers = sealedMembers != null ? sealedMembers : new ArrayList<String>();
	}

	public String getClassName() {
		return className;
	}

	public void setClassName(String className) {
		this.className = className;
	}

	public boolean isDynamic() {
		return dynamic;
	}

	public boolean isExternalizable() {
		return externalizable;
	}

	/**
	 * The live list: changing it changes what AMFSerializer writes for every object that shares
	 * this definition.
	 */
	public List<String> getSealedMembers() {
		return sealedMembers;
	}
}

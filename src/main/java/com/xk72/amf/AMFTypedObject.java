package com.xk72.amf;

/**
 * An AMF object, with its members in order. An anonymous object has an empty class name.
 */
public class AMFTypedObject extends AMFMixedArray {
	/**
	 * Never replaced after construction, so the class name cannot change once members are added.
	 */
	private final AMFClassDefinition classDefinition;

	public AMFTypedObject(AMFClassDefinition classDefinition) {
		this.classDefinition = classDefinition;
	}

	public AMFClassDefinition getClassDefinition() {
		return classDefinition;
	}

	/**
	 * Gives the empty string for an anonymous object.
	 */
	public String getName() {
		return classDefinition.getClassName();
	}

	@Override
	public String getType() {
		return "Object";
	}
}

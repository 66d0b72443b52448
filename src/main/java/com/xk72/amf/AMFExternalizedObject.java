package com.xk72.amf;

import java.util.List;

/**
 * An AMF object that wrote itself in its own format; its content is shown as its data.
 */
public class AMFExternalizedObject extends AMFTypedObject {
	/**
	 * For single-value classes, the one AMF3 value. For message classes, an AMFMixedArray of
	 * fields keyed by name or unnamedField.
	 */
	private Object data;
	/**
	 * For the message classes, the flag bytes of each class level, as read.
	 */
	private List<int[]> flags;

	public AMFExternalizedObject(AMFClassDefinition classDefinition) {
		super(classDefinition);
	}

	public Object getData() {
		return data;
	}

	public void setData(Object data) {
		this.data = data;
	}

	/**
	 * Null for non-message classes. AMFSerializer refuses to write a message class whose flags are
	 * null.
	 */
	public List<int[]> getFlags() {
		return flags;
	}

	public void setFlags(List<int[]> flags) {
		this.flags = flags;
	}

	@Override
	public String getType() {
		return "Externalizable";
	}
}

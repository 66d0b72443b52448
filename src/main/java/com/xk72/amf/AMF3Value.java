package com.xk72.amf;

/**
 * A value in an AMF0 stream that switched to AMF3 encoding.
 */
public class AMF3Value implements AMFValueWrapper, AMFTypedValue {
	private Object content;

	public AMF3Value(Object content) {
		this.content = content;
	}

	public Object getContent() {
		return content;
	}

	public void setContent(Object content) {
		this.content = content;
	}

	/**
	 * Null when the content is a plain Java value, such as a String, Number, Boolean or null,
	 * rather than an AMFValue.
	 */
	public AMFValue getValue() {
		return content instanceof AMFValue ? (AMFValue) content : null;
	}

	public String getType() {
		return "AMF3";
	}

	@Override
	public String toString() {
		// Null content shows as "null".
		return String.valueOf(content);
	}
}

/*
 * Holds one header of an AMF message: its name, whether it must be understood, and its value. The
 * deserializer builds one for each header, reading any nonzero flag byte as true; the serializer
 * writes the flag back as 1 or 0.
 */
package com.xk72.amf;

/**
 * A header of an AMF message.
 */
public class AMFHeaderPart {
	private String name;
	private boolean mustUnderstand;
	private Object content;

	public AMFHeaderPart(String name, boolean mustUnderstand, Object content) {
		this.name = name;
		this.mustUnderstand = mustUnderstand;
		this.content = content;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isMustUnderstand() {
		return mustUnderstand;
	}

	public void setMustUnderstand(boolean mustUnderstand) {
		this.mustUnderstand = mustUnderstand;
	}

	public Object getContent() {
		return content;
	}

	public void setContent(Object content) {
		this.content = content;
	}
}

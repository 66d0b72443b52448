package com.xk72.amf;

/**
 * An XML document sent as AMF, edited as its text.
 */
public class AMFXml extends AMFEditableValue implements AMFReferenceSource {
	private final String text;
	/**
	 * True for the AMF3 XML type, false for the legacy XMLDocument type.
	 */
	private final boolean e4x;

	/**
	 * A document made without the flag is the legacy XMLDocument type.
	 */
	public AMFXml(String text) {
		this(text, false);
	}

	public AMFXml(String text, boolean e4x) {
		this.text = text;
		this.e4x = e4x;
	}

	public String getText() {
		return text;
	}

	public boolean isE4X() {
		return e4x;
	}

	public String getType() {
		return e4x ? "XML" : "XMLDocument";
	}

	@Override
	public String toString() {
		// The raw text, so the value displays and edits as plain XML.
		return text;
	}
}

package com.xk72.amf;

import java.util.ArrayList;
import java.util.List;

/**
 * An AMF message (packet): version, headers and bodies.
 */
public class AMFMessage {
	/**
	 * AMFDeserializer only gives 0 or 3. AMFSerializer writes whatever is set as 16 bits.
	 */
	private int version;
	/**
	 * Live lists, written in this order.
	 */
	private final List<AMFHeaderPart> headers = new ArrayList<AMFHeaderPart>();
	private final List<AMFBodyPart> bodies = new ArrayList<AMFBodyPart>();

	public AMFMessage(int version) {
		this.version = version;
	}

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public List<AMFHeaderPart> getHeaders() {
		return headers;
	}

	public List<AMFBodyPart> getBodies() {
		return bodies;
	}

	/**
	 * The label of the message in the viewer's tree, e.g. "AMF3".
	 */
	@Override
	public String toString() {
		return "AMF" + version;
	}
}

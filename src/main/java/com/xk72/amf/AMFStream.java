/*
 * Keeps the byte array it is given and hands that same array to callers of getBytes; toString
 * shows only its length, e.g. "16 bytes".
 */
package com.xk72.amf;

/**
 * An AMF3 ByteArray.
 */
public class AMFStream implements AMFReferenceSource {
	private final byte[] bytes;

	public AMFStream(byte[] bytes) {
		this.bytes = bytes;
	}

	public byte[] getBytes() {
		return bytes;
	}

	@Override
	public String toString() {
		return bytes.length + " bytes";
	}
}

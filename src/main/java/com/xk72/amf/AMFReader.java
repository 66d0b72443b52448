package com.xk72.amf;

import java.io.ByteArrayInputStream;
import java.io.IOException;

/**
 * Reads an AMF message, or a single AMF value, from a body.
 */
public class AMFReader {

	public AMFMessage readMessage(byte[] bytes) throws IOException {
		ByteArrayInputStream in = new ByteArrayInputStream(bytes);
		AMFMessage message = new AMFDeserializer().deserialize(in);
		// Trailing bytes mean the body is not exactly one message, so it is refused.
		if (in.available() > 0) {
			throw new NotAMFException(in.available() + " bytes after the AMF message");
		}
		return message;
	}

	/**
	 * Reads one value that fills the whole body, as AMF0 or else as AMF3.
	 */
	public Object readObject(byte[] bytes) throws NotAMFException {
		try {
			ByteArrayInputStream in = new ByteArrayInputStream(bytes);
			// AMF0 is tried first. On an error or leftover bytes, AMF3 is tried from the start of
			// the bytes.
			Object value = new AMFDeserializer().readValue(in);
			if (in.available() == 0) {
				return value;
			}
		} catch (IOException e) {
			// not AMF0
		}
		try {
			ByteArrayInputStream in = new ByteArrayInputStream(bytes);
			Object value = new AMFDeserializer().readAMF3Value(in);
			if (in.available() == 0) {
				return value;
			}
		} catch (IOException e) {
			// Only the AMF3 error is reported; the AMF0 one is dropped.
			throw new NotAMFException("Not an AMF value: " + e.getMessage());
		}
		// Reached when AMF3 reads a value but bytes remain after it.
		throw new NotAMFException("Not an AMF value");
	}
}

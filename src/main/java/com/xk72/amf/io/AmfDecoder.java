package com.xk72.amf.io;

import com.xk72.amf.AMFArray;
import com.xk72.amf.AMFDeserializer;

import java.io.ByteArrayInputStream;
import java.io.IOException;

/**
 * Decodes the AMF0 values of a data block, such as the script data of a video file.
 */
public class AmfDecoder {

	/**
	 * @return the value, or the list of values when the block holds more than one
	 */
	public Object decode(byte[] data) throws IOException {
		ByteArrayInputStream in = new ByteArrayInputStream(data);
		AMFDeserializer deserializer = new AMFDeserializer();
		// Holds the values in the order they appear in the block.
		AMFArray values = new AMFArray();
		// Values are read back to back with one deserializer until no bytes remain. An empty block
		// returns an empty list.
		while (in.available() > 0) {
			values.add(deserializer.readValue(in));
		}
		return values.size() == 1 ? values.get(0) : values;
	}
}

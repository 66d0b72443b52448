package com.xk72.amf;

import java.util.ArrayList;
import java.util.List;

/**
 * The reference tables of an AMF stream: AMF0 complex objects, and AMF3 strings, objects and
 * class definitions. They start empty for each header and body of a message.
 */
public class AMFDecodeContext {
	/**
	 * A value's position in these lists is the reference number the stream uses for it. Values
	 * must be added in the order they appear in the stream.
	 */
	final List<Object> amf0Objects = new ArrayList<Object>();
	final List<String> amf3Strings = new ArrayList<String>();
	final List<Object> amf3Objects = new ArrayList<Object>();
	final List<AMFClassDefinition> amf3Traits = new ArrayList<AMFClassDefinition>();

	/**
	 * Indexes restart at 0 for each header and body, so a reference into an earlier one fails as
	 * invalid.
	 */
	public void reset() {
		amf0Objects.clear();
		amf3Strings.clear();
		amf3Objects.clear();
		amf3Traits.clear();
	}
}

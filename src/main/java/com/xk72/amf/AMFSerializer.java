/*
 * Turns an AMFMessage back into bytes. serialize writes the envelope, and valueBytes encodes each
 * header and body value through writeAMF0, which hands AMF3-only values to writeAMF3. Each value
 * is written to the out field and buffered on its own, so its length can be written before it. The
 * maps mirror the deserializer's reference tables: a complex value is numbered when it is first
 * written, and a later write of the same value becomes a reference to that number. They are
 * cleared per value, matching the deserializer's reset.
 */
package com.xk72.amf;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * Writes AMF messages in the form AMFDeserializer reads them.
 */
public class AMFSerializer {
	private DataOutputStream out;
	/**
	 * Keyed by identity, so two equal but distinct objects are each written in full, while one
	 * object written twice becomes a reference.
	 */
	private final Map<Object, Integer> amf0Objects = new IdentityHashMap<Object, Integer>();
	/**
	 * Keyed by string value: equal strings share one entry, as they share one slot on the reading
	 * side.
	 */
	private final Map<String, Integer> amf3Strings = new HashMap<String, Integer>();
	private final Map<Object, Integer> amf3Objects = new IdentityHashMap<Object, Integer>();
	private final Map<AMFClassDefinition, Integer> amf3Traits = new IdentityHashMap<AMFClassDefinition, Integer>();

	public byte[] serialize(AMFMessage message) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream messageOut = new DataOutputStream(bytes);

		// The version is written as given, but the deserializer accepts only 0 and 3.
		messageOut.writeShort(message.getVersion());
		messageOut.writeShort(message.getHeaders().size());
		for (AMFHeaderPart header : message.getHeaders()) {
			writeUTF(messageOut, header.getName());
			messageOut.writeByte(header.isMustUnderstand() ? 1 : 0);
			// The value is encoded first so its exact byte count can come before it; the reader
			// skips this count.
			byte[] value = valueBytes(header.getContent());
			messageOut.writeInt(value.length);
			messageOut.write(value);
		}

		messageOut.writeShort(message.getBodies().size());
		for (AMFBodyPart body : message.getBodies()) {
			writeUTF(messageOut, body.getTarget());
			writeUTF(messageOut, body.getResponse());
			byte[] value = valueBytes(body.getData());
			messageOut.writeInt(value.length);
			messageOut.write(value);
		}

		messageOut.flush();
		return bytes.toByteArray();
	}

	/**
	 * Each header and body value has reference tables of its own.
	 */
	private byte[] valueBytes(Object value) throws IOException {
		// Clearing here starts each value's numbering at 0, where AMFDeserializer's reset also
		// starts its tables.
		amf0Objects.clear();
		amf3Strings.clear();
		amf3Objects.clear();
		amf3Traits.clear();

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		out = new DataOutputStream(bytes);
		writeAMF0(value);
		out.flush();
		return bytes.toByteArray();
	}

	private static void writeUTF(DataOutputStream out, String s) throws IOException {
		// A null string is written as an empty one.
		byte[] bytes = (s != null ? s : "").getBytes(StandardCharsets.UTF_8);
		out.writeShort(bytes.length);
		out.write(bytes);
	}

	private void writeAMF0(Object value) throws IOException {
		if (value == null) {
			out.writeByte(0x05);
		} else if (value instanceof AMFUndefined) {
			out.writeByte(0x06);
		} else if (value instanceof Boolean) {
			out.writeByte(0x01);
			out.writeByte(((Boolean) value) ? 1 : 0);
		} else if (value instanceof Number) {
			out.writeByte(0x00);
			out.writeDouble(((Number) value).doubleValue());
		} else if (value instanceof String) {
			byte[] bytes = ((String) value).getBytes(StandardCharsets.UTF_8);
			if (bytes.length > 0xFFFF) {
				out.writeByte(0x0C);
				out.writeInt(bytes.length);
			} else {
				out.writeByte(0x02);
				out.writeShort(bytes.length);
			}
			out.write(bytes);
		} else if (value instanceof AMFDate) {
			out.writeByte(0x0B);
			out.writeDouble(((AMFDate) value).getDate().getTime());
			out.writeShort(0);
		} else if (value instanceof AMFXml) {
			byte[] bytes = ((AMFXml) value).getText().getBytes(StandardCharsets.UTF_8);
			out.writeByte(0x0F);
			out.writeInt(bytes.length);
			out.write(bytes);
		} else if (value instanceof AMFReference) {
			// The source is written again. If it was already written in this value, its
			// amf0Objects entry turns it into a 0x07 reference; a date is not numbered in AMF0, so
			// it is written in full.
			writeAMF0(((AMFReference) value).getSource());
		} else if (value instanceof AMF3Value) {
			out.writeByte(0x11);
			writeAMF3(((AMF3Value) value).getContent());
		} else if (value instanceof AMFExternalizedObject || value instanceof AMFStream || value instanceof AMFVector) {
			// only AMF3 has these
			out.writeByte(0x11);
			// This test comes before the mixed-array branch, which an externalized object would
			// otherwise reach as a plain typed object.
			writeAMF3(value);
		} else if (value instanceof AMFMixedArray || value instanceof List) {
			// A repeat of the same array or list becomes marker 0x07 with its two-byte index.
			Integer index = amf0Objects.get(value);
			if (index != null) {
				out.writeByte(0x07);
				out.writeShort(index);
				return;
			}
			// Numbered before its members are written, just as the reader adds the object before
			// reading members, so nested back-references get the same index.
			amf0Objects.put(value, amf0Objects.size());

			// Typed objects are mixed arrays too, so they must be separated out first. An empty or
			// null class name selects marker 0x03, and any other name selects 0x10 followed by the
			// name.
			if (value instanceof AMFTypedObject) {
				String className = ((AMFTypedObject) value).getName();
				if (className == null || className.length() == 0) {
					out.writeByte(0x03);
				} else {
					out.writeByte(0x10);
					writeUTF(out, className);
				}
				writeAMF0Members((AMFMixedArray) value);
			} else if (value instanceof AMFMixedArray) {
				out.writeByte(0x08);
				// Written as the member count; the reader treats it only as a hint and relies on
				// the end marker.
				out.writeInt(((AMFMixedArray) value).size());
				writeAMF0Members((AMFMixedArray) value);
			} else {
				// Any other List, AMFArray included, is written as a count followed by its values.
				List<?> list = (List<?>) value;
				out.writeByte(0x0A);
				out.writeInt(list.size());
				for (Object item : list) {
					writeAMF0(item);
				}
			}
		} else {
			throw new IOException("Cannot write " + value.getClass().getName() + " as AMF");
		}
	}

	/**
	 * The empty key and 0x09 at the end are what readAMF0Members requires to stop.
	 */
	private void writeAMF0Members(AMFMixedArray members) throws IOException {
		for (Map.Entry<String, Object> entry : members.entrySet()) {
			writeUTF(out, entry.getKey());
			writeAMF0(entry.getValue());
		}
		writeUTF(out, "");
		out.writeByte(0x09);
	}

	/**
	 * Inverse of readU29. Masking to 29 bits turns a negative int into its 29-bit two's
	 * complement. Example: 200 is below 0x4000, so it becomes (200 >> 7) | 0x80 = 0x81, then 200 &
	 * 0x7F = 0x48. In the four-byte form the last byte holds eight bits, so the earlier bytes
	 * carry bits 8 and up.
	 */
	private void writeU29(int value) throws IOException {
		value &= 0x1FFFFFFF;
		if (value < 0x80) {
			out.writeByte(value);
		} else if (value < 0x4000) {
			out.writeByte((value >> 7) | 0x80);
			out.writeByte(value & 0x7F);
		} else if (value < 0x200000) {
			out.writeByte((value >> 14) | 0x80);
			out.writeByte(((value >> 7) & 0x7F) | 0x80);
			out.writeByte(value & 0x7F);
		} else {
			out.writeByte((value >> 22) | 0x80);
			out.writeByte(((value >> 15) & 0x7F) | 0x80);
			out.writeByte(((value >> 8) & 0x7F) | 0x80);
			out.writeByte(value & 0xFF);
		}
	}

	private void writeAMF3String(String s) throws IOException {
		if (s == null || s.length() == 0) {
			// U29 1 is an inline string of length 0. Empty strings never enter the table, as on
			// the reading side.
			writeU29(1);
			return;
		}
		Integer index = amf3Strings.get(s);
		if (index != null) {
			writeU29(index << 1);
			return;
		}
		// Indexes follow first-write order, matching the order in which readAMF3String appends
		// non-empty strings.
		amf3Strings.put(s, amf3Strings.size());
		byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
		writeU29((bytes.length << 1) | 1);
		out.write(bytes);
	}

	/**
	 * Writes a reference if the object was written before, and otherwise records it.
	 */
	private boolean writeAMF3Reference(Object value) throws IOException {
		// The caller has already written the type marker, so a reference still carries it.
		// Example: the third object written has index 2, and writing it again gives U29 2 << 1 =
		// 4, whose clear low bit marks a reference.
		Integer index = amf3Objects.get(value);
		if (index != null) {
			writeU29(index << 1);
			return true;
		}
		amf3Objects.put(value, amf3Objects.size());
		return false;
	}

	private void writeAMF3(Object value) throws IOException {
		if (value == null) {
			out.writeByte(0x01);
		} else if (value instanceof AMFUndefined) {
			out.writeByte(0x00);
		} else if (value instanceof Boolean) {
			out.writeByte(((Boolean) value) ? 0x03 : 0x02);
		} else if ((value instanceof Integer || value instanceof Short || value instanceof Byte)
				&& ((Number) value).intValue() >= -0x10000000 && ((Number) value).intValue() <= 0x0FFFFFFF) {
			// Only int-sized values from -0x10000000 to 0x0FFFFFFF fit the 29-bit integer. Larger
			// values and every other Number go out as doubles, so they read back as Double.
			out.writeByte(0x04);
			writeU29(((Number) value).intValue());
		} else if (value instanceof Number) {
			out.writeByte(0x05);
			out.writeDouble(((Number) value).doubleValue());
		} else if (value instanceof String) {
			out.writeByte(0x06);
			writeAMF3String((String) value);
		} else if (value instanceof AMFReference) {
			// The source is written again, so the identity map decides between a reference and a
			// full value.
			writeAMF3(((AMFReference) value).getSource());
		} else if (value instanceof AMF3Value) {
			// Inside AMF3 the wrapper adds nothing, so only its content is written.
			writeAMF3(((AMF3Value) value).getContent());
		} else if (value instanceof AMFDate) {
			out.writeByte(0x08);
			if (!writeAMF3Reference(value)) {
				// U29 1 is the inline flag with no length; the milliseconds follow as a double.
				writeU29(1);
				out.writeDouble(((AMFDate) value).getDate().getTime());
			}
		} else if (value instanceof AMFXml) {
			// The E4X flag chooses between the two XML markers, as the reader set it from the
			// marker.
			out.writeByte(((AMFXml) value).isE4X() ? 0x0B : 0x07);
			if (!writeAMF3Reference(value)) {
				byte[] bytes = ((AMFXml) value).getText().getBytes(StandardCharsets.UTF_8);
				writeU29((bytes.length << 1) | 1);
				out.write(bytes);
			}
		} else if (value instanceof AMFStream) {
			out.writeByte(0x0C);
			if (!writeAMF3Reference(value)) {
				byte[] bytes = ((AMFStream) value).getBytes();
				writeU29((bytes.length << 1) | 1);
				out.write(bytes);
			}
		} else if (value instanceof AMFVector) {
			writeAMF3Vector((AMFVector) value);
		} else if (value instanceof AMFTypedObject) {
			out.writeByte(0x0A);
			if (!writeAMF3Reference(value)) {
				writeAMF3Object((AMFTypedObject) value);
			}
		} else if (value instanceof AMFMixedArray) {
			out.writeByte(0x09);
			if (!writeAMF3Reference(value)) {
				AMFMixedArray array = (AMFMixedArray) value;
				// dense members are those keyed 0, 1, 2... without a gap
				int denseCount = 0;
				// Example: keys "0", "1", "name", "5" give denseCount 2. "5" is not dense because
				// "2" is missing, so it goes out with "name" among the named members.
				while (array.containsKey(String.valueOf(denseCount))) {
					denseCount++;
				}
				// Named members come first, the empty string ends them, then the dense values
				// follow in index order. An array with dense members but no named ones reads back
				// as an AMFArray.
				writeU29((denseCount << 1) | 1);
				for (Map.Entry<String, Object> entry : array.entrySet()) {
					if (!isDenseKey(entry.getKey(), denseCount)) {
						writeAMF3String(entry.getKey());
						writeAMF3(entry.getValue());
					}
				}
				writeAMF3String("");
				for (int i = 0; i < denseCount; i++) {
					writeAMF3(array.get(String.valueOf(i)));
				}
			}
		} else if (value instanceof List) {
			out.writeByte(0x09);
			if (!writeAMF3Reference(value)) {
				List<?> list = (List<?>) value;
				// A list has no named members, so the empty string follows the count at once.
				writeU29((list.size() << 1) | 1);
				writeAMF3String("");
				for (Object item : list) {
					writeAMF3(item);
				}
			}
		} else {
			throw new IOException("Cannot write " + value.getClass().getName() + " as AMF3");
		}
	}

	/**
	 * True only when the key is exactly one of "0" to denseCount - 1 as String.valueOf prints it,
	 * so "01" is not dense.
	 */
	private static boolean isDenseKey(String key, int denseCount) {
		for (int i = 0; i < denseCount; i++) {
			if (key.equals(String.valueOf(i))) {
				return true;
			}
		}
		return false;
	}

	private void writeAMF3Object(AMFTypedObject object) throws IOException {
		AMFClassDefinition traits = object.getClassDefinition();
		// Traits are numbered by the identity of the class definition. Objects read with shared
		// traits share one definition and so reuse a traits reference; equal but separate
		// definitions are written inline again.
		Integer index = amf3Traits.get(traits);
		if (index != null) {
			// Bit 0 set marks an inline object, bit 1 clear marks a traits reference, and the
			// index sits above them. Example: index 3 gives (3 << 2) | 1 = 13.
			writeU29((index << 2) | 1);
		} else {
			amf3Traits.put(traits, amf3Traits.size());
			if (traits.isExternalizable()) {
				// 0x07 sets the inline-object, inline-traits and externalizable bits with a sealed
				// count of 0; the reader ignores the count for externalizable classes.
				writeU29(0x07);
				writeAMF3String(traits.getClassName());
			} else {
				List<String> sealed = traits.getSealedMembers();
				// Example: two sealed members and dynamic give (2 << 4) | 0x08 | 0x03 = 43.
				writeU29((sealed.size() << 4) | (traits.isDynamic() ? 0x08 : 0) | 0x03);
				writeAMF3String(traits.getClassName());
				for (String member : sealed) {
					writeAMF3String(member);
				}
			}
		}

		if (traits.isExternalizable()) {
			// A class definition marked externalizable must belong to an AMFExternalizedObject, or
			// this cast fails.
			writeExternal((AMFExternalizedObject) object);
			return;
		}

		// Sealed values go without keys, in the traits' order; a missing member is written as
		// null.
		for (String member : traits.getSealedMembers()) {
			writeAMF3(object.get(member));
		}
		if (traits.isDynamic()) {
			for (Map.Entry<String, Object> entry : object.entrySet()) {
				// Members outside the sealed list are written only for dynamic classes, each with
				// its key.
				if (!traits.getSealedMembers().contains(entry.getKey())) {
					writeAMF3String(entry.getKey());
					writeAMF3(entry.getValue());
				}
			}
			writeAMF3String("");
		}
	}

	private void writeExternal(AMFExternalizedObject object) throws IOException {
		String className = object.getName();
		if (AMFDeserializer.SINGLE_VALUE_CLASSES.contains(className)) {
			writeAMF3(object.getData());
			return;
		}

		String[][][] levels = AMFDeserializer.messageLevels(className);
		// The flags stored by readExternal decide which fields are written, so an object without
		// them cannot be written.
		if (levels == null || object.getFlags() == null) {
			throw new IOException("Cannot write externalizable class " + className);
		}

		AMFMixedArray fields = (AMFMixedArray) object.getData();
		for (int level = 0; level < levels.length; level++) {
			// getFlags must hold one entry per level, as readExternal stores them.
			int[] levelFlags = object.getFlags().get(level);
			for (int flag : levelFlags) {
				out.writeByte(flag);
			}
			// Fields follow the order the reader takes them: all flag bytes of the level first,
			// then for each byte its named bits and then its unnamed ones. A field missing from
			// the data is written as null.
			for (int i = 0; i < levelFlags.length; i++) {
				String[] names = i < levels[level].length ? levels[level][i] : new String[0];
				for (int bit = 0; bit < names.length; bit++) {
					if ((levelFlags[i] >> bit & 1) != 0) {
						writeAMF3(fields.get(names[bit]));
					}
				}
				for (int bit = names.length; bit < 6; bit++) {
					if ((levelFlags[i] >> bit & 1) != 0) {
						writeAMF3(fields.get(AMFDeserializer.unnamedField(level, i, bit)));
					}
				}
			}
		}
	}

	private void writeAMF3Vector(AMFVector vector) throws IOException {
		// The kind is the marker byte and comes before the reference check, so a reference still
		// carries the vector's kind.
		out.writeByte(vector.getKind());
		if (writeAMF3Reference(vector)) {
			return;
		}
		writeU29((vector.size() << 1) | 1);
		out.writeByte(vector.isFixed() ? 1 : 0);
		if (vector.getKind() == AMFVector.OBJECT) {
			writeAMF3String(vector.getObjectTypeName());
		}
		for (Object item : vector) {
			switch (vector.getKind()) {
				case AMFVector.INT:
					out.writeInt(((Number) item).intValue());
					break;
				case AMFVector.UINT:
					// A long keeps only its low 32 bits, so 4294967295 goes out as FF FF FF FF,
					// which the reader widens back to the same long.
					out.writeInt((int) ((Number) item).longValue());
					break;
				case AMFVector.DOUBLE:
					out.writeDouble(((Number) item).doubleValue());
					break;
				default:
					writeAMF3(item);
					break;
			}
		}
	}
}

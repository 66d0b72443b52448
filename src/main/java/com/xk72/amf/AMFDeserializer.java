/*
 * Turns AMF bytes into the package's value objects. deserialize reads the message envelope, then
 * readAMF0 reads each header and body value, switching to readAMF3 at the 0x11 marker. All reading
 * goes through the in field, which each public entry point replaces, so one instance reads one
 * stream at a time. The reference tables live in the shared AMFDecodeContext. Every new complex
 * value is appended there before its members are read, so a back-reference index counts values in
 * the order their starts appear. deserialize resets the tables before each header and body value;
 * readValue and readAMF3Value leave them as they are.
 */
package com.xk72.amf;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * Reads AMF messages and values, AMF0 with its switch to AMF3.
 */
public class AMFDeserializer {
	/**
	 * Externalizable classes whose content is one AMF3 value.
	 */
	static final List<String> SINGLE_VALUE_CLASSES = Arrays.asList(
			"flex.messaging.io.ArrayCollection", "flex.messaging.io.ArrayList", "flex.messaging.io.ObjectProxy",
			"mx.collections.ArrayCollection", "mx.collections.ArrayList", "mx.utils.ObjectProxy");

	/**
	 * The flagged fields of the message classes, per class level (message, async message, and
	 * acknowledge or command message) and per flag byte.
	 */
	static final String[][] ABSTRACT_MESSAGE_FIELDS = {
			{ "body", "clientId", "destination", "headers", "messageId", "timestamp", "timeToLive" },
			{ "clientIdBytes", "messageIdBytes" } };
	/**
	 * Level one has a single flag byte whose bits 0 and 1 name the correlation fields; the command
	 * level likewise names only bit 0 of its first byte.
	 */
	static final String[][] ASYNC_MESSAGE_FIELDS = { { "correlationId", "correlationIdBytes" } };
	/**
	 * The acknowledge level names no fields. Its flag bytes are still read, and any set bit from 0
	 * to 5 is kept under an unnamedField name.
	 */
	static final String[][] ACKNOWLEDGE_MESSAGE_FIELDS = {};
	static final String[][] COMMAND_MESSAGE_FIELDS = { { "operation" } };

	/**
	 * The class levels of an externalizable message class, or null for other classes.
	 */
	static String[][][] messageLevels(String className) {
		// Each kind is matched under two names: the short alias as it stands and the full class
		// name. The result holds one entry per class level in reading order, so the acknowledge
		// and command levels each come after the async level.
		if ("DSK".equals(className) || "flex.messaging.messages.AcknowledgeMessageExt".equals(className)) {
			return new String[][][] { ABSTRACT_MESSAGE_FIELDS, ASYNC_MESSAGE_FIELDS, ACKNOWLEDGE_MESSAGE_FIELDS };
		} else if ("DSA".equals(className) || "flex.messaging.messages.AsyncMessageExt".equals(className)) {
			return new String[][][] { ABSTRACT_MESSAGE_FIELDS, ASYNC_MESSAGE_FIELDS };
		} else if ("DSC".equals(className) || "flex.messaging.messages.CommandMessageExt".equals(className)) {
			return new String[][][] { ABSTRACT_MESSAGE_FIELDS, ASYNC_MESSAGE_FIELDS, COMMAND_MESSAGE_FIELDS };
		}
		// A null result makes readExternal throw and writeExternal refuse the class.
		return null;
	}

	/**
	 * The name under which a flagged field without a known name is kept.
	 */
	static String unnamedField(int level, int flagByte, int bit) {
		// Example: level 1, flag byte 0, bit 3 gives "field1.0.3". The serializer builds the same
		// name to find the value again, so both sides rely on this one form.
		return "field" + level + "." + flagByte + "." + bit;
	}

	/**
	 * May be handed in by the caller, so tables can outlive a single read.
	 */
	private final AMFDecodeContext context;
	/**
	 * Replaced by each public entry point; every private reader takes its bytes from it.
	 */
	private DataInputStream in;

	/**
	 * The no-argument form starts with a fresh, empty context.
	 */
	public AMFDeserializer() {
		this(new AMFDecodeContext());
	}

	public AMFDeserializer(AMFDecodeContext context) {
		this.context = context;
	}

	/**
	 * @throws NotAMFException if the stream is not an AMF message
	 */
	public AMFMessage deserialize(InputStream input) throws IOException {
		in = new DataInputStream(input);
		// Read as a two-byte unsigned value, so bytes 0x00 0x03 give version 3. Anything but 0 or
		// 3 is refused before any header is read.
		int version = in.readUnsignedShort();
		if (version != 0 && version != 3) {
			throw new NotAMFException("Unsupported AMF version " + version);
		}
		AMFMessage message = new AMFMessage(version);

		int headerCount = in.readUnsignedShort();
		for (int i = 0; i < headerCount; i++) {
			String name = readUTF();
			boolean mustUnderstand = in.readUnsignedByte() != 0;
			// the length may be -1 for unknown
			in.readInt();
			// Resetting before each value keeps references local to one header or body.
			// AMFSerializer clears its maps at the same points, so index numbers match on a round
			// trip.
			context.reset();
			message.getHeaders().add(new AMFHeaderPart(name, mustUnderstand, readAMF0()));
		}

		int bodyCount = in.readUnsignedShort();
		for (int i = 0; i < bodyCount; i++) {
			String target = readUTF();
			String response = readUTF();
			// The body length is skipped the same way; the value's own markers show where it ends.
			in.readInt();
			context.reset();
			message.getBodies().add(new AMFBodyPart(target, response, readAMF0()));
		}
		return message;
	}

	/**
	 * Reads one AMF0 value.
	 */
	public Object readValue(InputStream input) throws IOException {
		in = new DataInputStream(input);
		return readAMF0();
	}

	/**
	 * Reads one AMF3 value.
	 */
	public Object readAMF3Value(InputStream input) throws IOException {
		in = new DataInputStream(input);
		return readAMF3();
	}

	/**
	 * Two-byte unsigned length prefix, so at most 65535 bytes. The long-string and XML forms call
	 * readUTF(int) with a four-byte length instead.
	 */
	private String readUTF() throws IOException {
		return readUTF(in.readUnsignedShort());
	}

	private String readUTF(int length) throws IOException {
		// A four-byte length read as a signed int can be negative. That is reported as
		// NotAMFException rather than failing when the array is allocated.
		if (length < 0) {
			throw new NotAMFException("Invalid string length " + length);
		}
		byte[] bytes = new byte[length];
		in.readFully(bytes);
		return new String(bytes, StandardCharsets.UTF_8);
	}

	/**
	 * Returns an AMFReference to the earlier value, not the value itself, so a structure that
	 * refers back to itself stays a finite tree. The index is kept so it can be shown as "#index".
	 */
	private AMFReference reference(List<Object> table, int index) throws IOException {
		if (index < 0 || index >= table.size()) {
			throw new NotAMFException("Invalid reference " + index);
		}
		return new AMFReference((AMFReferenceSource) table.get(index), index);
	}

	private Object readAMF0() throws IOException {
		int marker = in.readUnsignedByte();
		switch (marker) {
			case 0x00:
				return in.readDouble();
			case 0x01:
				return in.readUnsignedByte() != 0;
			case 0x02:
				return readUTF();
			case 0x03: {
				// The object gets an empty class name and is dynamic, so its members are kept as
				// named entries. The serializer writes a typed object with an empty or null name
				// back under this marker.
				AMFTypedObject object = new AMFTypedObject(new AMFClassDefinition("", true, false, null));
				// Added before its members are read, so a member that refers back to this object
				// finds it at this index.
				context.amf0Objects.add(object);
				readAMF0Members(object);
				return object;
			}
			case 0x05:
				return null;
			case 0x06:
			case 0x0D:
				// undefined, and the unsupported marker
				return new AMFUndefined();
			case 0x07:
				return reference(context.amf0Objects, in.readUnsignedShort());
			case 0x08: {
				AMFMixedArray array = new AMFMixedArray();
				context.amf0Objects.add(array);
				// the count is only a hint; the members end with the object end marker
				in.readInt();
				readAMF0Members(array);
				return array;
			}
			case 0x0A: {
				int count = in.readInt();
				AMFArray array = new AMFArray();
				context.amf0Objects.add(array);
				for (int i = 0; i < count; i++) {
					array.add(readAMF0());
				}
				return array;
			}
			case 0x0B: {
				double time = in.readDouble();
				// the time zone is reserved, and always 0
				in.readShort();
				// The double of milliseconds is cast to long, dropping any fraction.
				return new AMFDate(new Date((long) time));
			}
			case 0x0C:
				// Four-byte length. The serializer uses this form for strings over 65535 UTF-8
				// bytes.
				return readUTF(in.readInt());
			case 0x0F:
				return new AMFXml(readUTF(in.readInt()), false);
			case 0x10: {
				String className = readUTF();
				AMFTypedObject object = new AMFTypedObject(new AMFClassDefinition(className, true, false, null));
				context.amf0Objects.add(object);
				readAMF0Members(object);
				return object;
			}
			case 0x11:
				// The nested value uses the AMF3 tables, which are separate from amf0Objects.
				return new AMF3Value(readAMF3());
			default:
				throw new NotAMFException("Unknown AMF0 type " + marker);
		}
	}

	/**
	 * Members are pairs of a two-byte-length key and an AMF0 value. An empty key ends the list and
	 * must be followed by 0x09, or the input is refused. A repeated key overwrites the earlier
	 * value.
	 */
	private void readAMF0Members(AMFMixedArray target) throws IOException {
		while (true) {
			String key = readUTF();
			if (key.length() == 0) {
				int marker = in.readUnsignedByte();
				if (marker == 0x09) {
					return;
				}
				throw new NotAMFException("Missing AMF0 object end");
			}
			target.put(key, readAMF0());
		}
	}

	/**
	 * Reads a 29-bit unsigned integer. Up to three bytes add seven bits each while their top bit
	 * is set, and a fourth byte adds all eight bits. Example: bytes 0x81 0x48 give 1, then (1 <<
	 * 7) | 0x48 = 200.
	 */
	private int readU29() throws IOException {
		int result = 0;
		for (int i = 0; i < 3; i++) {
			int b = in.readUnsignedByte();
			if ((b & 0x80) == 0) {
				return (result << 7) | b;
			}
			result = (result << 7) | (b & 0x7F);
		}
		return (result << 8) | in.readUnsignedByte();
	}

	private String readAMF3String() throws IOException {
		int ref = readU29();
		// A clear low bit means the remaining bits index the string table; a set low bit means
		// they are the byte length of an inline string.
		if ((ref & 1) == 0) {
			int index = ref >> 1;
			if (index >= context.amf3Strings.size()) {
				throw new NotAMFException("Invalid string reference " + index);
			}
			return context.amf3Strings.get(index);
		}
		String s = readUTF(ref >> 1);
		// the empty string is never sent by reference
		if (s.length() > 0) {
			context.amf3Strings.add(s);
		}
		return s;
	}

	private Object readAMF3() throws IOException {
		int marker = in.readUnsignedByte();
		switch (marker) {
			case 0x00:
				return new AMFUndefined();
			case 0x01:
				return null;
			case 0x02:
				return Boolean.FALSE;
			case 0x03:
				return Boolean.TRUE;
			case 0x04: {
				int value = readU29();
				// 29-bit two's complement
				if ((value & 0x10000000) != 0) {
					value |= 0xE0000000;
				}
				return value;
			}
			case 0x05:
				return in.readDouble();
			case 0x06:
				return readAMF3String();
			case 0x07:
			case 0x0B: {
				int ref = readU29();
				if ((ref & 1) == 0) {
					return reference(context.amf3Objects, ref >> 1);
				}
				// Marker 0x0B sets the E4X flag, which the serializer uses to choose the marker
				// again.
				AMFXml xml = new AMFXml(readUTF(ref >> 1), marker == 0x0B);
				context.amf3Objects.add(xml);
				return xml;
			}
			case 0x08: {
				int ref = readU29();
				if ((ref & 1) == 0) {
					return reference(context.amf3Objects, ref >> 1);
				}
				// Unlike the AMF0 date, no time-zone field follows the double.
				AMFDate date = new AMFDate(new Date((long) in.readDouble()));
				context.amf3Objects.add(date);
				return date;
			}
			case 0x09:
				return readAMF3Array();
			case 0x0A:
				return readAMF3Object();
			case 0x0C: {
				int ref = readU29();
				if ((ref & 1) == 0) {
					return reference(context.amf3Objects, ref >> 1);
				}
				byte[] bytes = new byte[ref >> 1];
				in.readFully(bytes);
				AMFStream stream = new AMFStream(bytes);
				context.amf3Objects.add(stream);
				return stream;
			}
			case AMFVector.INT:
			case AMFVector.UINT:
			case AMFVector.DOUBLE:
			case AMFVector.OBJECT:
				return readAMF3Vector(marker);
			default:
				throw new NotAMFException("Unsupported AMF3 type " + marker);
		}
	}

	private Object readAMF3Array() throws IOException {
		int ref = readU29();
		if ((ref & 1) == 0) {
			return reference(context.amf3Objects, ref >> 1);
		}
		// The low bit was the inline flag, so the bits above it count the dense members.
		int denseCount = ref >> 1;
		String key = readAMF3String();
		// With no named key the result is a plain AMFArray; otherwise a mixed array holds both
		// kinds of member.
		if (key.length() == 0) {
			AMFArray array = new AMFArray();
			context.amf3Objects.add(array);
			for (int i = 0; i < denseCount; i++) {
				array.add(readAMF3());
			}
			return array;
		}

		// The associative members come first; the dense members are kept under their indexes.
		AMFMixedArray array = new AMFMixedArray();
		context.amf3Objects.add(array);
		while (key.length() > 0) {
			array.put(key, readAMF3());
			key = readAMF3String();
		}
		// Dense member i is stored under String.valueOf(i), e.g. "0", "1", after all named keys.
		// The serializer counts these same keys to find the dense part.
		for (int i = 0; i < denseCount; i++) {
			array.put(String.valueOf(i), readAMF3());
		}
		return array;
	}

	private Object readAMF3Object() throws IOException {
		int ref = readU29();
		if ((ref & 1) == 0) {
			return reference(context.amf3Objects, ref >> 1);
		}

		AMFClassDefinition traits;
		// For an inline object, bit 1 says whether the traits are inline; when it is clear, ref >>
		// 2 indexes the traits table. Example: 0x2B (43) has bits 0 and 1 set, bit 2 clear, bit 3
		// set and 43 >> 4 = 2, so it is an inline, non-externalizable, dynamic class with two
		// sealed members.
		if ((ref & 2) == 0) {
			int index = ref >> 2;
			if (index >= context.amf3Traits.size()) {
				throw new NotAMFException("Invalid class reference " + index);
			}
			traits = context.amf3Traits.get(index);
		} else {
			boolean externalizable = (ref & 4) != 0;
			boolean dynamic = (ref & 8) != 0;
			int sealedCount = ref >> 4;
			String className = readAMF3String();
			List<String> sealedMembers = new ArrayList<String>();
			// An externalizable class lists no sealed member names, whatever the count bits say.
			if (!externalizable) {
				for (int i = 0; i < sealedCount; i++) {
					sealedMembers.add(readAMF3String());
				}
			}
			traits = new AMFClassDefinition(className, dynamic, externalizable, sealedMembers);
			// Recorded before the object's values are read, so later objects of this class can
			// name these traits by index.
			context.amf3Traits.add(traits);
		}

		if (traits.isExternalizable()) {
			AMFExternalizedObject object = new AMFExternalizedObject(traits);
			context.amf3Objects.add(object);
			readExternal(object);
			return object;
		}

		AMFTypedObject object = new AMFTypedObject(traits);
		context.amf3Objects.add(object);
		// Sealed values come without keys, in the order of the traits' names. Dynamic members
		// follow as key and value pairs, ended by the empty string.
		for (String member : traits.getSealedMembers()) {
			object.put(member, readAMF3());
		}
		if (traits.isDynamic()) {
			for (String key = readAMF3String(); key.length() > 0; key = readAMF3String()) {
				object.put(key, readAMF3());
			}
		}
		return object;
	}

	private void readExternal(AMFExternalizedObject object) throws IOException {
		String className = object.getName();
		// These classes wrap one AMF3 value, so no flag bytes are read.
		if (SINGLE_VALUE_CLASSES.contains(className)) {
			object.setData(readAMF3());
			return;
		}

		String[][][] levels = messageLevels(className);
		if (levels == null) {
			throw new IOException("Unsupported externalizable class " + className);
		}

		AMFMixedArray fields = new AMFMixedArray();
		List<int[]> flags = new ArrayList<int[]>();
		// Example for "DSA": level 0 flags 0x81 then 0x02 give body (bit 0 of byte 0) and
		// messageIdBytes (bit 1 of byte 1). Level 1 then reads its own flag bytes.
		for (int level = 0; level < levels.length; level++) {
			int[] levelFlags = readFlags();
			flags.add(levelFlags);
			for (int i = 0; i < levelFlags.length; i++) {
				// A flag byte beyond the known ones has no names, so all its set bits from 0 to 5
				// become unnamed fields.
				String[] names = i < levels[level].length ? levels[level][i] : new String[0];
				for (int bit = 0; bit < names.length; bit++) {
					if ((levelFlags[i] >> bit & 1) != 0) {
						fields.put(names[bit], readAMF3());
					}
				}
				// fields added by later versions are read and kept without a name
				for (int bit = names.length; bit < 6; bit++) {
					if ((levelFlags[i] >> bit & 1) != 0) {
						fields.put(unnamedField(level, i, bit), readAMF3());
					}
				}
			}
		}
		// The raw flag bytes are kept so writeExternal can write the same flags and the fields in
		// the same order.
		object.setFlags(flags);
		object.setData(fields);
	}

	/**
	 * Flag bytes continue while their top bit is set.
	 */
	private int[] readFlags() throws IOException {
		List<Integer> flags = new ArrayList<Integer>();
		int flag;
		do {
			flag = in.readUnsignedByte();
			flags.add(flag);
		} while ((flag & 0x80) != 0);

		// At least one byte is always read. The stored bytes keep their continuation bit, which
		// the field loops never test because they stop below bit 7.
		int[] result = new int[flags.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = flags.get(i);
		}
		return result;
	}

	private Object readAMF3Vector(int kind) throws IOException {
		int ref = readU29();
		if ((ref & 1) == 0) {
			return reference(context.amf3Objects, ref >> 1);
		}
		int count = ref >> 1;
		// A nonzero byte marks a fixed-length vector; only object vectors carry a type name.
		boolean fixed = in.readUnsignedByte() != 0;
		String objectTypeName = kind == AMFVector.OBJECT ? readAMF3String() : null;
		AMFVector vector = new AMFVector(kind, fixed, objectTypeName);
		context.amf3Objects.add(vector);
		for (int i = 0; i < count; i++) {
			switch (kind) {
				case AMFVector.INT:
					vector.add(in.readInt());
					break;
				case AMFVector.UINT:
					// Unsigned elements are widened to long, so the bytes FF FF FF FF read as
					// 4294967295 rather than -1.
					vector.add(in.readInt() & 0xFFFFFFFFL);
					break;
				case AMFVector.DOUBLE:
					vector.add(in.readDouble());
					break;
				default:
					vector.add(readAMF3());
					break;
			}
		}
		return vector;
	}
}

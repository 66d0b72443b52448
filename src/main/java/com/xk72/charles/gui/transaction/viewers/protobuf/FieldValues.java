package com.xk72.charles.gui.transaction.viewers.protobuf;

import com.google.protobuf.ByteString;
import com.google.protobuf.Descriptors.EnumValueDescriptor;
import com.google.protobuf.Descriptors.FieldDescriptor;
import com.google.protobuf.DynamicMessage;
import com.google.protobuf.TextFormat;

/**
 * Scalar field values: the default of a field, and the value of a field written as text.
 */
public class FieldValues {

	/**
	 * The default value of one element of the field.
	 */
	public static Object defaultValue(FieldDescriptor field) {
		// A singular message field gets the empty instance of its type; other singular fields use
		// the descriptor's declared default.
		if (!field.isRepeated()) {
			return field.getJavaType() == FieldDescriptor.JavaType.MESSAGE ? DynamicMessage.getDefaultInstance(field.getMessageType()) : field.getDefaultValue();
		}
		// Each element of a repeated field starts at its type's zero value, not a declared
		// default.
		switch (field.getJavaType()) {
			case INT: return 0;
			case LONG: return 0L;
			case FLOAT: return 0f;
			case DOUBLE: return 0d;
			case BOOLEAN: return Boolean.FALSE;
			case STRING: return "";
			case BYTE_STRING: return ByteString.EMPTY;
			// Enum elements start at the first declared value.
			case ENUM: return field.getEnumType().getValues().get(0);
			default: return DynamicMessage.getDefaultInstance(field.getMessageType());
		}
	}

	/**
	 * The value text shows for a scalar value: strings as they are, bytes escaped, enums by name.
	 */
	public static String toText(Object value) {
		if (value instanceof ByteString) {
			return TextFormat.escapeBytes((ByteString) value);
		} else if (value instanceof EnumValueDescriptor) {
			return ((EnumValueDescriptor) value).getName();
		}
		return String.valueOf(value);
	}

	/**
	 * Parses the text of a scalar value of the field.
	 *
	 * @throws IllegalArgumentException if the text is not a value of the field's type
	 */
	public static Object parse(FieldDescriptor field, String text) {
		try {
			switch (field.getType()) {
				case INT32:
				case SINT32:
				case SFIXED32:
					return Integer.parseInt(text.trim());
				case UINT32:
				case FIXED32:
					// Unsigned values keep their bit pattern in a signed int, so "4294967295"
					// parses to -1.
					return Integer.parseUnsignedInt(text.trim());
				case INT64:
				case SINT64:
				case SFIXED64:
					return Long.parseLong(text.trim());
				case UINT64:
				case FIXED64:
					// In the same way, "18446744073709551615" parses to -1L.
					return Long.parseUnsignedLong(text.trim());
				case FLOAT:
					return Float.parseFloat(text.trim());
				case DOUBLE:
					return Double.parseDouble(text.trim());
				case BOOL:
					// Accepts true, t or 1 and false, f or 0, ignoring case; any other text fails.
					if ("true".equalsIgnoreCase(text.trim()) || "t".equalsIgnoreCase(text.trim()) || "1".equals(text.trim())) return Boolean.TRUE;
					if ("false".equalsIgnoreCase(text.trim()) || "f".equalsIgnoreCase(text.trim()) || "0".equals(text.trim())) return Boolean.FALSE;
					throw new IllegalArgumentException("Not a boolean: " + text);
				case STRING:
					// Strings are kept untrimmed, unlike every other type.
					return text;
				case BYTES:
					return TextFormat.unescapeBytes(text);
				case ENUM:
					// The text is tried first as a value name, then as a number; an unknown number
					// creates a value rather than failing.
					EnumValueDescriptor value = field.getEnumType().findValueByName(text.trim());
					if (value == null) {
						try {
							value = field.getEnumType().findValueByNumberCreatingIfUnknown(Integer.parseInt(text.trim()));
						} catch (NumberFormatException e) {
							throw new IllegalArgumentException("Not a value of " + field.getEnumType().getFullName() + ": " + text);
						}
					}
					return value;
				default:
					throw new IllegalArgumentException("Not a scalar field: " + field.getFullName());
			}
		} catch (NumberFormatException e) {
			// Every parse failure leaves as IllegalArgumentException, for example "Not a int32:
			// x".
			throw new IllegalArgumentException("Not a " + field.getType().name().toLowerCase() + ": " + text, e);
		} catch (TextFormat.InvalidEscapeSequenceException e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}
}

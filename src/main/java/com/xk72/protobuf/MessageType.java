package com.xk72.protobuf;

import com.google.protobuf.Descriptors.Descriptor;
import com.google.protobuf.DynamicMessage;
import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.ExtensionRegistry.ExtensionInfo;
import com.google.protobuf.Message;
import com.google.protobuf.util.JsonFormat;
import com.google.protobuf.util.JsonFormat.TypeRegistry;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A message type of a schema, which decodes messages of that type. An untyped message type
 * decodes every field as an unknown field.
 */
public class MessageType {
	private final ProtobufSchema schema;
	private final Descriptor descriptor;
	private final boolean untyped;

	/**
	 * getMessageType sets untyped only for UNKNOWN.
	 */
	MessageType(ProtobufSchema schema, Descriptor descriptor, boolean untyped) {
		this.schema = schema;
		this.descriptor = descriptor;
		this.untyped = untyped;
	}

	public String getName() {
		return descriptor.getFullName();
	}

	public Descriptor getDescriptor() {
		return descriptor;
	}

	public boolean isUntyped() {
		return untyped;
	}

	/**
	 * @param delimited if the input is a stream of messages, each preceded by its length
	 */
	public List<Message> parse(InputStream in, boolean delimited) throws IOException {
		if (!delimited) {
			// The whole stream is one message. An empty stream gives one message with no fields
			// set.
			return Collections.<Message>singletonList(decode(in));
		}
		List<Message> messages = new ArrayList<Message>();
		while (true) {
			// A fresh builder per message, so fields do not merge across messages.
			DynamicMessage.Builder builder = DynamicMessage.newBuilder(descriptor);
			// Returns false at a clean end of stream. A stream ending inside a message throws
			// instead.
			if (!builder.mergeDelimitedFrom(in, getExtensionRegistry())) {
				break;
			}
			messages.add(builder.build());
		}
		return messages;
	}

	public Message parseJson(TypeRegistry typeRegistry, Reader reader) throws IOException {
		DynamicMessage.Builder builder = DynamicMessage.newBuilder(descriptor);
		// The type registry resolves the types inside Any fields.
		JsonFormat.parser().usingTypeRegistry(typeRegistry).merge(reader, builder);
		return builder.build();
	}

	public Message decode(InputStream in) throws IOException {
		return DynamicMessage.parseFrom(descriptor, in, getExtensionRegistry());
	}

	public ExtensionRegistry getExtensionRegistry() {
		return schema.getExtensionRegistry();
	}

	/**
	 * The extensions the schema defines for a message type.
	 */
	public List<ExtensionInfo> findExtensions(Descriptor type) {
		// A copy, which callers may change.
		return new ArrayList<ExtensionInfo>(getExtensionRegistry().getAllImmutableExtensionsByExtendedType(type.getFullName()));
	}
}

/*
 * Immutable result of parsing a body against a protobuf schema: the schema, message type and
 * descriptor used, the decoded messages and an optional exception. ProtobufTreeModel reads
 * isComplete to choose its root node, and getFirstMessage for the single-message case.
 */
package com.xk72.charles.gui.transaction.viewers.protobuf;

import com.google.protobuf.Descriptors.Descriptor;
import com.google.protobuf.Message;
import com.xk72.protobuf.MessageType;
import com.xk72.protobuf.ProtobufSchema;

import java.util.List;

public class DescriptorResult {

	private final ProtobufSchema schema;
	private final Descriptor descriptor;
	private final MessageType messageType;
	private final boolean fromCache;
	private final boolean complete;
	private final List<Message> messages;
	private final Exception exception;

	public DescriptorResult(ProtobufSchema schema, MessageType messageType, Descriptor descriptor, boolean fromCache, boolean complete, List<Message> messages) {
		// The exception is left null.
		this(schema, messageType, descriptor, fromCache, complete, messages, null);
	}

	public DescriptorResult(ProtobufSchema schema, MessageType messageType, Descriptor descriptor, boolean fromCache, boolean complete, List<Message> messages, Exception exception) {
		this.schema = schema;
		this.messageType = messageType;
		this.descriptor = descriptor;
		this.fromCache = fromCache;
		this.complete = complete;
		this.messages = messages;
		this.exception = exception;
	}

	public ProtobufSchema getSchema() {
		return schema;
	}

	public List<Message> getMessages() {
		return messages;
	}

	public boolean isFromCache() {
		return fromCache;
	}

	public boolean isComplete() {
		return complete;
	}

	public Message getFirstMessage() {
		// Gives null for an empty list; the list itself must not be null.
		return messages.isEmpty() ? null : messages.get(0);
	}

	public Exception getException() {
		return exception;
	}

	public MessageType getMessageType() {
		return messageType;
	}

	public Descriptor getDescriptor() {
		return descriptor;
	}
}

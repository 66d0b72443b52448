/*
 * Immutable pair of a resolved message type and the message decoded with it, as returned by
 * ProtobufDecoder.decode.
 */
package com.xk72.charles.gui.transaction.viewers.protobuf;

import com.google.protobuf.Message;
import com.xk72.protobuf.MessageType;

public class DecodedMessage {
	private final MessageType messageType;
	private final Message message;

	public DecodedMessage(MessageType messageType, Message message) {
		this.messageType = messageType;
		this.message = message;
	}

	public MessageType getMessageType() {
		return messageType;
	}

	public Message getMessage() {
		return message;
	}
}

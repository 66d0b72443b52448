package com.xk72.protobuf;

/**
 * A message type name that a schema does not define.
 */
public class NoSuchMessageTypeException extends Exception {
	private final String messageType;

	public NoSuchMessageTypeException(String messageType) {
		super("No such message type: " + messageType);
		// The name as looked up, after any leading dot was dropped.
		this.messageType = messageType;
	}

	public String getMessageType() {
		return messageType;
	}
}

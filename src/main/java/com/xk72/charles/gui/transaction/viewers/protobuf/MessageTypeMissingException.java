package com.xk72.charles.gui.transaction.viewers.protobuf;

/**
 * No message type was given for a message.
 */
class MessageTypeMissingException extends Exception {
}

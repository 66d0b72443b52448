package com.xk72.charles.gui.transaction.viewers.protobuf;

/**
 * No descriptor URL was given for a message.
 */
class DescriptorMissingException extends Exception {
}

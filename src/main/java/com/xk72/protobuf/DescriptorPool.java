package com.xk72.protobuf;

import com.google.protobuf.Descriptors.Descriptor;

import java.util.Collection;

/**
 * The message types known without a descriptor named by the message: the built-in types, the
 * registered descriptors and the "Unknown" type used to decode without a schema.
 */
public interface DescriptorPool {
	/**
	 * MessageRegistry reads each type's file to find the proto files in the pool.
	 */
	public Collection<Descriptor> getMessageTypes();
}

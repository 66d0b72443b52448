package com.xk72.protobuf;

import com.google.protobuf.Descriptors.FileDescriptor;

import java.util.List;

/**
 * A descriptor set added to a DescriptorRegistry, under the name it was added with.
 */
public class LoadedDescriptor {
	public final String name;
	/**
	 * The files built from the set. removeDescriptor looks for the dependencies of other sets
	 * among them.
	 */
	final List<FileDescriptor> files;

	LoadedDescriptor(String name, List<FileDescriptor> files) {
		this.name = name;
		this.files = files;
	}
}

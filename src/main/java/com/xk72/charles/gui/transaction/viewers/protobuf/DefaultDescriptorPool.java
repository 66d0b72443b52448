package com.xk72.charles.gui.transaction.viewers.protobuf;

import com.google.protobuf.Descriptors.Descriptor;
import com.xk72.protobuf.DescriptorPool;

import java.util.Collection;

/**
 * The pool of the descriptor registry configured in the Protobuf settings.
 */
class DefaultDescriptorPool implements DescriptorPool {

	@Override
	public Collection<Descriptor> getMessageTypes() {
		// Reads the registry on every call, so the current settings are used.
		return AbstractProtocolBuffersViewer.getRegistry().getPool().getMessageTypes();
	}
}

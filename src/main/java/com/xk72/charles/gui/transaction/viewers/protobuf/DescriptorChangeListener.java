/*
 * Reloads a DescriptorCache whenever the configuration's protobufConfiguration property changes,
 * clearing it first so that removed descriptor files do not remain loaded.
 */
package com.xk72.charles.gui.transaction.viewers.protobuf;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class DescriptorChangeListener implements PropertyChangeListener {
	final DescriptorCache owner;

	DescriptorChangeListener(DescriptorCache owner) {
		this.owner = owner;
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		owner.clear();
		owner.reloadDescriptors();
	}
}

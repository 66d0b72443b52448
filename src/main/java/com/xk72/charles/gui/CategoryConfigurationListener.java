/*
 * Pushes each replaced category configuration into the context's highlight manager, so
 * highlighting follows configuration changes made after startup.
 */
package com.xk72.charles.gui;

import com.xk72.charles.config.CategoryConfiguration;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class CategoryConfigurationListener implements PropertyChangeListener {

	final CharlesContext2 context;

	CategoryConfigurationListener(CharlesContext2 context) {
		this.context = context;
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		CategoryConfiguration config = (CategoryConfiguration)evt.getNewValue();
		context.categoryHandler.setConfiguration(config);
	}
}

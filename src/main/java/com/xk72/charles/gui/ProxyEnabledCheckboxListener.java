/*
 * Ticks or clears a menu checkbox from proxyEnabled property changes; other property names from
 * the same source are ignored.
 */
package com.xk72.charles.gui;

import java.awt.CheckboxMenuItem;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class ProxyEnabledCheckboxListener implements PropertyChangeListener {

	final CheckboxMenuItem checkbox;

	ProxyEnabledCheckboxListener(CheckboxMenuItem checkbox) {
		this.checkbox = checkbox;
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		if (evt.getPropertyName().equals("proxyEnabled"))
			checkbox.setState(((Boolean)evt.getNewValue()).booleanValue());
	}
}

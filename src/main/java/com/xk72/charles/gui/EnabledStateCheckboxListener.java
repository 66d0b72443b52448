/*
 * Copies the enabled property of whatever it listens to onto a menu checkbox; events for other
 * property names leave the checkbox unchanged.
 */
package com.xk72.charles.gui;

import java.awt.CheckboxMenuItem;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class EnabledStateCheckboxListener implements PropertyChangeListener {

	final CheckboxMenuItem checkbox;

	EnabledStateCheckboxListener(CheckboxMenuItem checkbox) {
		this.checkbox = checkbox;
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		if (evt.getPropertyName().equals("enabled"))
			checkbox.setState(((Boolean)evt.getNewValue()).booleanValue());
	}
}

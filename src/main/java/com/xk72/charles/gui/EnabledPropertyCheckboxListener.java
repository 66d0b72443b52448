/*
 * Mirrors a bean's enabled property onto a menu checkbox and ignores every other property name it
 * receives.
 */
package com.xk72.charles.gui;

import java.awt.CheckboxMenuItem;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class EnabledPropertyCheckboxListener implements PropertyChangeListener {

	final CheckboxMenuItem checkbox;

	EnabledPropertyCheckboxListener(CheckboxMenuItem checkbox) {
		this.checkbox = checkbox;
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		// Unboxing throws if an enabled event carries a null new value.
		if (evt.getPropertyName().equals("enabled"))
			checkbox.setState(((Boolean)evt.getNewValue()).booleanValue());
	}
}

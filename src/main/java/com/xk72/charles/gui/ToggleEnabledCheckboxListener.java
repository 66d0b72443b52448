/*
 * Mirrors an enabled property onto a menu checkbox by unboxing the new value; other property names
 * are ignored.
 */
package com.xk72.charles.gui;

import java.awt.CheckboxMenuItem;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class ToggleEnabledCheckboxListener implements PropertyChangeListener {
	final CheckboxMenuItem checkbox;

	ToggleEnabledCheckboxListener(CheckboxMenuItem checkbox) {
		this.checkbox = checkbox;
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		if (evt.getPropertyName().equals("enabled"))
			checkbox.setState((Boolean)evt.getNewValue());
	}
}

package com.xk72.charles.gui.lib;

import java.awt.Component;

import javax.swing.JLabel;

/**
 * A label for a component that is enabled and disabled with that component.
 */
public class EnableAwareJLabel extends JLabel {

	public EnableAwareJLabel(String text, Component labelFor) {
		super(text);
		setLabelFor(labelFor);
		// Starts in the component's current state, since the listener sees only later changes.
		setEnabled(labelFor.isEnabled());
		labelFor.addPropertyChangeListener("enabled", evt -> setEnabled(labelFor.isEnabled()));
	}
}

/*
 * Narrows the default focus component to buttons, combo boxes, text components and toggle buttons.
 * If none of those qualifies, it falls back to the layout policy's usual choice.
 * getDefaultComponent sets a per-thread flag that accept reads during the inherited search. That
 * way the narrowing applies only to default-component lookups and never to ordinary Tab traversal.
 */
package com.xk72.charles.gui.settings;

import java.awt.Component;
import java.awt.Container;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JToggleButton;
import javax.swing.LayoutFocusTraversalPolicy;
import javax.swing.text.JTextComponent;

class MyFocusTraversalPolicy extends LayoutFocusTraversalPolicy {

	/**
	 * Element 0 holds the current thread's flag. It is cleared in a finally block, so a lookup
	 * that throws cannot leave later traversal narrowed.
	 */
	private static final ThreadLocal<boolean[]> defaultLookupFlag = new BooleanFlagThreadLocal();

	@Override
	public Component getDefaultComponent(Container c) {
		// Prefer a focus stop as default; fall back to the standard lookup
		defaultLookupFlag.get()[0] = true;
		try {
			final Component defaultComponent = super.getDefaultComponent(c);
			if (defaultComponent != null)
				return defaultComponent;
		}
		finally {
			defaultLookupFlag.get()[0] = false;
		}
		// This second lookup runs with the flag cleared, so any component the layout policy
		// accepts can become the default.
		return super.getDefaultComponent(c);
	}

	@Override
	protected boolean accept(Component component) {
		final boolean accept = super.accept(component);
		if (defaultLookupFlag.get()[0])
			return accept && isFocusStop(component);
		else
			return accept;
	}

	private boolean isFocusStop(Component component) {
		return component instanceof JButton || component instanceof JComboBox || component instanceof JTextComponent || component instanceof JToggleButton;
	}

}

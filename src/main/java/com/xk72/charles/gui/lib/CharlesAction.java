package com.xk72.charles.gui.lib;

import javax.swing.AbstractAction;

/**
 * An action with a name and a short description (its tooltip).
 */
public abstract class CharlesAction extends AbstractAction {

	/**
	 * Name and tooltip are fixed at construction; subclasses still implement actionPerformed.
	 */
	public CharlesAction(String name, String description) {
		super(name);
		putValue(SHORT_DESCRIPTION, description);
	}
}

package com.xk72.charles.gui.transaction.actions;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.logging.Logger;

import javax.swing.AbstractAction;

/**
 * "Log" action: writes the text its subclass supplies to the application log.
 */
public abstract class DCLogAction extends AbstractAction {
	private static final Logger logger = Logger.getLogger("com.xk72.charles.gui.transaction.actions.DCLogAction");


	/**
	 * The source component is accepted but not stored; only the "Log" name is set here.
	 */
	protected DCLogAction(Component source) {
		super("Log");
	}

	/**
	 * Called each time the action runs, so the logged text reflects the state when the item is
	 * chosen.
	 */
	protected abstract String getBody();

	public void actionPerformed(ActionEvent e) {
		// Logged at INFO, so the text shows only where that logger lets INFO through.
		logger.info(getBody());
	}
}

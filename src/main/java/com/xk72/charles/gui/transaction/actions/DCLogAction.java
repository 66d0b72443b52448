package com.xk72.charles.gui.transaction.actions;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.logging.Logger;

import javax.swing.AbstractAction;

/**
 * Subclasses supply the text, which is written to the application log. Nothing in the code names
 * what "DC" stands for; writing the text to the log is what the class name implies.
 */
public abstract class DCLogAction extends AbstractAction {
	private static final Logger logger = Logger.getLogger("com.xk72.charles.gui.transaction.actions.DCLogAction");


	protected DCLogAction(Component source) {
		super("Log");
	}

	protected abstract String getBody();

	public void actionPerformed(ActionEvent e) {
		logger.info(getBody());
	}
}

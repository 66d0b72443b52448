package com.xk72.charles.gui.session.actions;

import com.xk72.charles.gui.CharlesFrame;
import com.xk72.charles.model.Session;

import java.awt.event.ActionEvent;

/**
 * Asks for a URL, method, content type and protocol, then adds a new editable request to the
 * session.
 */
public class ComposeNewAction extends AbstractComposeAction
{
	public ComposeNewAction(Session session)
	{
		super("Compose New…", session);
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		// Opens over the main window. The dialog is given this action and, through it, the
		// session.
		new ComposeDialog(CharlesFrame.getMainFrame(), this).setVisible(true);
	}
}

/*
 * Closes the compose dialog, which disposes it, when Cancel is pressed, and nothing is composed.
 */
package com.xk72.charles.gui.session.actions;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ComposeCancelListener implements ActionListener
{
	final ComposeDialog dialog;

	ComposeCancelListener(ComposeDialog dialog)
	{
		this.dialog = dialog;
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		dialog.close();
	}
}

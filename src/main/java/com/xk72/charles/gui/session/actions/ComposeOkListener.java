/*
 * Handles Compose: a URL that tryParseURL accepts is submitted and the dialog is closed. On null
 * the dialog stays open with the input selected for correction.
 */
package com.xk72.charles.gui.session.actions;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;

class ComposeOkListener implements ActionListener
{
	final ComposeDialog dialog;

	ComposeOkListener(ComposeDialog dialog)
	{
		this.dialog = dialog;
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		URL url = dialog.tryParseURL();
		if (url != null)
		{
			dialog.submit(url);
			dialog.close();
		}
	}
}

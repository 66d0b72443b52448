/*
 * Enables the compose dialog's content type box only when POST or PUT is selected. It disables the
 * box for every other method, including typed ones.
 */
package com.xk72.charles.gui.session.actions;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class ComposeMethodListener implements ItemListener
{
	final ComposeDialog dialog;

	ComposeMethodListener(ComposeDialog dialog)
	{
		this.dialog = dialog;
	}

	@Override
	public void itemStateChanged(ItemEvent e)
	{
		// Only SELECTED events act, and the DESELECTED event for the previous item is ignored.
		if (e.getStateChange() == ItemEvent.SELECTED)
		{
			final Object selected = e.getItem();
			if (!("POST".equals(selected) || "PUT".equals(selected)))
			{
				dialog.contentType.setEnabled(false);
			}
			else
			{
				dialog.contentType.setEnabled(true);
			}
		}
	}
}

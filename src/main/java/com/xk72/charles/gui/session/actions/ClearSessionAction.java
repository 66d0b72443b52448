/*
 * Clears a session's transactions, first asking for confirmation when the user-interface
 * configuration requests it. Subclasses supply the clear operation and the title shown in the
 * question.
 */
package com.xk72.charles.gui.session.actions;

import com.renleto.CharlesContext;
import com.xk72.charles.gui.lib.ActiveWindowFinder;
import com.xk72.charles.gui.lib.ExtendedJOptionPane;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;

public abstract class ClearSessionAction extends AbstractAction
{
	@Override
	public void actionPerformed(ActionEvent e)
	{
		boolean clearSession = true;
		if (CharlesContext.getInstance().getConfiguration().getUserInterfaceConfiguration().isPromptToClearSession())
		{
			final Object[] choices = new Object[]{"Clear", "Cancel"};
			final int result = ExtendedJOptionPane.showOptions(ActiveWindowFinder.getActiveWindow2(), "Are you sure that you want to CLEAR all of the transactions from \"" + getTitle() + "\"?", "Clear Session", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE, null, choices, choices[0], new ClearPromptListener(this));
			// Index 0 is the "Clear" choice, so any other result, such as Cancel or a dismissed
			// dialog, leaves the session untouched.
			clearSession = result == 0;
		}
		if (clearSession)
		{
			clear();
		}
	}

	protected abstract void clear();

	protected abstract String getTitle();
}

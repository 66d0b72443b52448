/*
 * Handles the extra boolean answer of the clear-session prompt. When it is true, the
 * prompt-to-clear setting is turned off and the configuration saved, so later clears skip the
 * confirmation.
 */
package com.xk72.charles.gui.session.actions;

import com.renleto.CharlesContext;
import com.xk72.charles.gui.lib.PromptCallback;

class ClearPromptListener implements PromptCallback
{
	final ClearSessionAction clearAction;

	ClearPromptListener(ClearSessionAction clearAction)
	{
		this.clearAction = clearAction;
	}

	@Override
	public void onConfirmed(boolean answer)
	{
		if (answer)
		{
			final CharlesContext ctx = CharlesContext.getInstance();
			ctx.getConfiguration().getUserInterfaceConfiguration().setPromptToClearSession(false);
			ctx.saveConfig();
		}
	}
}

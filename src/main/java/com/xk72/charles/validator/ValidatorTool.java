/*
 * Registers the Validator entry as an action-only tool whose action is the frame's shared validate
 * action.
 */
package com.xk72.charles.validator;

import com.xk72.charles.gui.CharlesFrame;
import com.xk72.charles.tools.lib.ActionOnlyCharlesTool;

import javax.swing.Action;

public class ValidatorTool extends ActionOnlyCharlesTool {
	public ValidatorTool() {
		super("Validator");
	}

	@Override
	public Action getAction() {
		return CharlesFrame.getInstance().getActionSwitchboard().validateAction;
	}
}

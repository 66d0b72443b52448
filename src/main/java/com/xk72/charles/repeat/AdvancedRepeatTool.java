/*
 * Registers a tool named AdvancedRepeat whose behavior is entirely the main frame's shared
 * advanced-repeat action.
 */
package com.xk72.charles.repeat;

import com.xk72.charles.gui.CharlesFrame;
import com.xk72.charles.tools.lib.ActionOnlyCharlesTool;

import javax.swing.Action;

public class AdvancedRepeatTool extends ActionOnlyCharlesTool {

	public AdvancedRepeatTool() {
		super("AdvancedRepeat");
	}

	@Override
	public Action getAction() {
		return CharlesFrame.getInstance().getActionSwitchboard().advancedRepeatAction;
	}
}

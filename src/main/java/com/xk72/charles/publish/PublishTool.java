/*
 * Registers a tool named "Publish Gist" whose behavior is entirely the main frame's shared
 * publish-Gist action.
 */
package com.xk72.charles.publish;

import com.xk72.charles.gui.CharlesFrame;
import com.xk72.charles.tools.lib.ActionOnlyCharlesTool;

import javax.swing.Action;

public class PublishTool extends ActionOnlyCharlesTool {

	public PublishTool() {
		super("Publish Gist");
	}

	@Override
	public Action getAction() {
		return CharlesFrame.getInstance().getActionSwitchboard().publishGistAction;
	}
}

/*
 * Keeps a tool's menu checkbox ticked while the tool is active and cleared when it is deactivated;
 * the tool argument is not inspected.
 */
package com.xk72.charles.gui;

import com.xk72.charles.tools.lib.CharlesTool;
import com.xk72.charles.tools.lib.ToolListener;

import java.awt.CheckboxMenuItem;

class ToolCheckboxSync implements ToolListener {

	final CheckboxMenuItem checkbox;

	ToolCheckboxSync(CheckboxMenuItem checkbox) {
		this.checkbox = checkbox;
	}

	@Override
	public void toolActivated(CharlesTool tool) {
		checkbox.setState(true);
	}

	@Override
	public void toolDeactivated(CharlesTool tool) {
		checkbox.setState(false);
	}
}

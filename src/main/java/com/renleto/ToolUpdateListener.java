/*
 * Refreshes its tool on every property change, calling update() whatever property or value the
 * event carries.
 */
package com.renleto;

import com.xk72.charles.tools.lib.CharlesTool;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class ToolUpdateListener implements PropertyChangeListener {
	final CharlesTool tool;
	final CharlesContext context;
	
	ToolUpdateListener(CharlesContext context, CharlesTool tool) {
		this.context = context;
		this.tool = tool;
	}
	
	public void propertyChange(PropertyChangeEvent evt) {
		tool.update();
	}
}

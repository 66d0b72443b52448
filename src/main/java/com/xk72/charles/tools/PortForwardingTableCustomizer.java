/*
 * Sets up the port-forwarding settings table. Columns 1, 2, 3 and 5 go to the shared
 * configureColumns helper with the value 5, and column 4 is passed to fillColumn.
 */
package com.xk72.charles.tools;

import com.xk72.charles.gui.lib.TableCallback;
import com.xk72.charles.gui.lib.TableUtils;

import javax.swing.JTable;

class PortForwardingTableCustomizer implements TableCallback {

	final PortForwardingTool.MySettingsPanel panel;
	final PortForwardingTool tool;

	PortForwardingTableCustomizer(PortForwardingTool.MySettingsPanel panel, PortForwardingTool tool) {
		this.panel = panel;
		this.tool = tool;
	}

	@Override
	public void apply(JTable table) {
		TableUtils.configureColumns(table, new int[]{1, 2, 3, 5}, 5);
		TableUtils.fillColumn(table, 4);
	}
}

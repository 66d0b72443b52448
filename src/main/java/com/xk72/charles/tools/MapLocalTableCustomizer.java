/*
 * When the table callback is applied, it passes column indices 1 and 2 and the value 5 to the
 * shared configureColumns helper to set up the map-local settings table.
 */
package com.xk72.charles.tools;

import com.xk72.charles.gui.lib.TableCallback;
import com.xk72.charles.gui.lib.TableUtils;

import javax.swing.JTable;

class MapLocalTableCustomizer implements TableCallback {

	final MapLocalTool.MySettingsPanel panel;
	final MapLocalTool tool;

	MapLocalTableCustomizer(MapLocalTool.MySettingsPanel panel, MapLocalTool tool) {
		this.panel = panel;
		this.tool = tool;
	}

	@Override
	public void apply(JTable table) {
		TableUtils.configureColumns(table, new int[]{1, 2}, 5);
	}
}

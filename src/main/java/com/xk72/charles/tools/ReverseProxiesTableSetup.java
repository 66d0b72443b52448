/*
 * Table callback for the reverse proxies settings panel: apply passes columns 1 and 3 with 5 to
 * TableUtils.configureColumns and has column 2 fill; it ignores the stored panel and tool.
 */
package com.xk72.charles.tools;

import com.xk72.charles.gui.lib.TableCallback;
import com.xk72.charles.gui.lib.TableUtils;

import javax.swing.JTable;

class ReverseProxiesTableSetup implements TableCallback {
	final ReverseProxiesTool tool;
	final ReverseProxiesTool.MySettingsPanel panel;

	ReverseProxiesTableSetup(ReverseProxiesTool.MySettingsPanel panel, ReverseProxiesTool tool) {
		this.panel = panel;
		this.tool = tool;
	}

	@Override
	public void apply(JTable table) {
		TableUtils.configureColumns(table, new int[] { 1, 3 }, 5);
		TableUtils.fillColumn(table, 2);
	}
}

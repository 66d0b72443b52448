/*
 * Takes a mapping handed over by an editor and appends it to the shared list. It then switches the
 * tool on if it was off, refreshes the tool and saves the configuration, in that order.
 */
package com.xk72.charles.tools;

import com.xk72.charles.gui.lib.Consumer;
import com.xk72.charles.tools.MapTool.MapConfiguration.MapMapping;

import java.util.List;

class AddMappingCallback implements Consumer<MapMapping> {

	final List items;
	final MapTool.MapConfiguration config;
	final MapTool tool;

	AddMappingCallback(MapTool tool, List items, MapTool.MapConfiguration config) {
		this.tool = tool;
		this.items = items;
		this.config = config;
	}

	@Override
	public void accept(MapMapping value) {
		items.add(value);
		if (!config.isToolEnabled()) {
			config.setToolEnabled(true);
		}
		tool.update();
		tool.context.saveConfig();        
	}
}

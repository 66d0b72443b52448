/*
 * Receives an edited mapping and stores it at the index fixed when the callback was created,
 * replacing the entry there. It then enables the tool if needed, refreshes it and saves the
 * configuration.
 */
package com.xk72.charles.tools;

import com.xk72.charles.gui.lib.Consumer;
import com.xk72.charles.tools.MapTool.MapConfiguration.MapMapping;

import java.util.List;

class ReplaceMappingCallback implements Consumer<MapMapping> {

	final List items;
	final int index;
	final MapTool.MapConfiguration config;
	final MapTool tool;

	ReplaceMappingCallback(MapTool tool, List items, int index, MapTool.MapConfiguration config) {
		this.tool = tool;
		this.items = items;
		this.index = index;
		this.config = config;
	}

	@Override
	public void accept(MapMapping value) {
		// List.set throws IndexOutOfBoundsException if the list has shrunk below index + 1 since
		// creation.
		items.set(index, value);
		if (!config.isToolEnabled()) {
			config.setToolEnabled(true);
		}
		tool.update();
		tool.context.saveConfig();        
	}
}

/*
 * Receives an edited mapping and puts it at the fixed index in the shared mapping list, replacing
 * the old entry. It then enables the tool if needed, refreshes it and saves the configuration.
 */
package com.xk72.charles.tools;

import com.xk72.charles.gui.lib.Consumer;

import java.util.List;

class MapLocalReplaceListener implements Consumer<MapLocalTool$MapLocalConfiguration$MapLocalMapping> {

    final MapLocalTool tool;

    final List mappings;

    final int index;

    final MapLocalTool$MapLocalConfiguration configuration;

    MapLocalReplaceListener(MapLocalTool tool, List mappings, int index, MapLocalTool$MapLocalConfiguration configuration) {
        this.tool = tool;
        this.mappings = mappings;
        this.index = index;
        this.configuration = configuration;
    }

    @Override
    public void accept(MapLocalTool$MapLocalConfiguration$MapLocalMapping instance) {
        // index must still be in range when the edit completes, or List.set throws
        // IndexOutOfBoundsException.
        mappings.set(index, instance);
        if (!configuration.isToolEnabled())
            configuration.setToolEnabled(true);
        tool.update();
        tool.context.saveConfig();
    }

}

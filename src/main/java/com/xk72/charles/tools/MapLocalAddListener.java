/*
 * Receives a newly created local mapping and appends it to the shared mapping list. It then
 * switches the tool on if it was off, refreshes the tool and saves the configuration.
 */
package com.xk72.charles.tools;

import com.xk72.charles.gui.lib.Consumer;

import java.util.List;

class MapLocalAddListener implements Consumer<MapLocalTool$MapLocalConfiguration$MapLocalMapping> {

    final MapLocalTool tool;

    final List mappings;

    final MapLocalTool$MapLocalConfiguration configuration;

    MapLocalAddListener(MapLocalTool tool, List mappings, MapLocalTool$MapLocalConfiguration configuration) {
        this.tool = tool;
        this.mappings = mappings;
        this.configuration = configuration;
    }

    @Override
    public void accept(MapLocalTool$MapLocalConfiguration$MapLocalMapping instance) {
        mappings.add(instance);
        if (!configuration.isToolEnabled()) {
            // enable the tool now that a mapping has been added
            configuration.setToolEnabled(true);
        }
        // Runs after the list change and the enable flag are applied, so the refresh sees both,
        // and before the save.
        tool.update();
        tool.context.saveConfig();
    }

}

/*
 * Property listener that, while the tool is enabled, drops open proxy connections for the tool's
 * selected location patterns whenever its locations or configuration change.
 */
package com.xk72.charles.tools;

import com.xk72.charles.tools.lib.SelectedHostsToolConfiguration;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class SelectedLocationsListener implements PropertyChangeListener {

    final AbstractLocationSelectingTool tool;

    SelectedLocationsListener(AbstractLocationSelectingTool tool) {
        this.tool = tool;
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        SelectedHostsToolConfiguration selectedHostsConfig =
                (SelectedHostsToolConfiguration) tool.getConfiguration();
        if (selectedHostsConfig.isToolEnabled()) {
            // Patterns are read after the change, so a location just removed is not among them.
            tool.context.getProxyManager().interruptConnections(
                    selectedHostsConfig.getLocations().getLocationPatterns());
        }
    }

}

/*
 * Keeps a location-selecting tool in step with a checkable menu item. Selecting hands the menu's
 * location to the tool and then turns on its preference for selected hosts. Deselecting only
 * removes the location and leaves that preference as it was.
 */
package com.xk72.charles.gui.session.popups;

import com.xk72.charles.tools.LocationSelectingTool;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class LocationSelectionListener implements ItemListener {
    final LocationSelectingTool tool;
    final AbstractModelNodePopupMenu menu;

    LocationSelectionListener(AbstractModelNodePopupMenu menu, LocationSelectingTool tool) {
        this.menu = menu;
        this.tool = tool;
    }

    public void itemStateChanged(ItemEvent evt) {
        if (evt.getStateChange() == ItemEvent.SELECTED) {
            menu.selectLocation(tool);
            tool.activatePreferSelectedHosts();
        } else {
            menu.deselectLocation(tool);
        }
    }
}

/*
 * Passes the popup menu's location to a location-using tool whenever the item's state changes.
 * Selection and deselection are not told apart, so both make the same call.
 */
package com.xk72.charles.gui.session.popups;

import com.xk72.charles.tools.LocationUsingTool;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class LocationUsingListener implements ItemListener {
    final LocationUsingTool tool;
    final AbstractModelNodePopupMenu menu;

    LocationUsingListener(AbstractModelNodePopupMenu menu, LocationUsingTool tool) {
        this.menu = menu;
        this.tool = tool;
    }

    public void itemStateChanged(ItemEvent evt) {
        menu.useLocation(tool);
    }
}

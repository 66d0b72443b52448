/*
 * Turns a toggle button into a drop-down. Selecting it builds a fresh menu from the provider and
 * shows it below the button, and a listener on that menu deselects the button when the menu
 * closes.
 */
package com.xk72.charles.gui;

import java.awt.Component;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JPopupMenu;
import javax.swing.JToggleButton;

class PopupButtonListener implements ItemListener {
    final PopupMenuProvider provider;
    final JToggleButton button;
    final ToolBarFactory toolBar;

    PopupButtonListener(ToolBarFactory toolBar, PopupMenuProvider provider, JToggleButton button) {
        this.toolBar = toolBar;
        this.provider = provider;
        this.button = button;
    }

    public void itemStateChanged(ItemEvent itemevent) {
        if (itemevent.getStateChange() == 1) {
            JPopupMenu popupmenu = provider.createPopupMenu();
            // A y offset equal to the source's height puts the menu's top-left corner at the
            // button's bottom-left.
            popupmenu.show((Component) itemevent.getSource(), 0, ((Component) itemevent.getSource()).getHeight());
            popupmenu.addPopupMenuListener(new PopupButtonPopupMenuListener(this));
        }
    }
}

/*
 * Shows a settings popup under the toolbar button that was clicked; one SettingsMenuProvider, made
 * at construction, builds a new popup menu on each click.
 */
package com.xk72.charles.gui;

import java.awt.Component;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JPopupMenu;

/**
 * Toolbar action that drops down the settings menu under its button.
 */
class SettingsAction extends AbstractAction {
    final SettingsMenuProvider provider;
    final ToolBarFactory toolBar;

    SettingsAction(ToolBarFactory toolBar, CharlesFrame frame) {
        super("Settings");
        this.toolBar = toolBar;
        this.provider = new SettingsMenuProvider(toolBar, frame);
    }

    public void actionPerformed(ActionEvent e) {
        Component button = (Component) e.getSource();
        JPopupMenu popupMenu = provider.createPopupMenu();
        // The y offset of the button's height puts the menu's top edge at the button's bottom, so
        // it opens just below it.
        popupMenu.show(button, 0, button.getHeight());
    }
}

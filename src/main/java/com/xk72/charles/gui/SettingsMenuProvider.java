/*
 * Supplies a new settings menu bound to the main frame each time a popup button asks for its menu.
 */
package com.xk72.charles.gui;

import com.xk72.charles.gui.menus.SettingsMenu;

import javax.swing.JPopupMenu;

class SettingsMenuProvider implements PopupMenuProvider {
    final CharlesFrame frame;
    final ToolBarFactory toolBar;

    SettingsMenuProvider(ToolBarFactory toolBar, CharlesFrame frame) {
        this.toolBar = toolBar;
        this.frame = frame;
    }

    public JPopupMenu createPopupMenu() {
        return new SettingsMenu(frame);
    }
}

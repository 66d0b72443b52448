package com.xk72.charles.gui;

import com.renleto.CharlesContext;
import com.xk72.charles.gui.menus.ToolsMenu;

import java.awt.Component;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JPopupMenu;

/**
 * Toolbar action that drops down the Tools menu under its button.
 */
class ToolsAction extends AbstractAction {
    final CharlesContext context;
    final ToolBarFactory toolBar;
    /**
     * Built on first use and kept, because its tool items stay registered with their tools.
     */
    private JPopupMenu popupMenu;

    ToolsAction(ToolBarFactory toolBar, CharlesContext context) {
        super("Tools");
        this.toolBar = toolBar;
        this.context = context;
    }

    public void actionPerformed(ActionEvent e) {
        Component button = (Component) e.getSource();
        if (popupMenu == null) {
            // CharlesFrame.getInstance is read at the first click, not at construction, so the
            // frame must exist by then.
            popupMenu = new ToolsMenu("Tools", CharlesFrame.getInstance()).getPopupMenu();
        }
        popupMenu.show(button, 0, button.getHeight());
    }
}

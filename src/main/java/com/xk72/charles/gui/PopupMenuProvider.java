/*
 * Supplies the menu that a popup toggle button shows, and is called on each selection.
 */
package com.xk72.charles.gui;

import javax.swing.JPopupMenu;

interface PopupMenuProvider {
    public JPopupMenu createPopupMenu();
}

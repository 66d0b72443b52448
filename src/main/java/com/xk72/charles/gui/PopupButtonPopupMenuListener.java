/*
 * Resets the owning toggle button to unselected whenever its popup menu hides, so the next click
 * selects it again and reopens the menu.
 */
package com.xk72.charles.gui;

import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

class PopupButtonPopupMenuListener implements PopupMenuListener {
    final PopupButtonListener listener;

    PopupButtonPopupMenuListener(PopupButtonListener listener) {
        this.listener = listener;
    }

    public void popupMenuWillBecomeVisible(PopupMenuEvent popupmenuevent) {
    }

    public void popupMenuWillBecomeInvisible(PopupMenuEvent popupmenuevent) {
        listener.button.setSelected(false);
    }

    public void popupMenuCanceled(PopupMenuEvent popupmenuevent) {
    }
}

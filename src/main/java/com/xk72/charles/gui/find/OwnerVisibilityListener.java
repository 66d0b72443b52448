/*
 * Hides the find dialog whenever its owner frame is hidden, because the dialog was created with no
 * parent window and would otherwise stay on screen.
 */
package com.xk72.charles.gui.find;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

class OwnerVisibilityListener extends ComponentAdapter {
    final AdvancedFindDialog dialog;

    OwnerVisibilityListener(AdvancedFindDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void componentHidden(ComponentEvent e) {
        dialog.setVisible(false);
    }
}

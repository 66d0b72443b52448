/*
 * Action that opens a new profiles dialog, owned by the frame, each time it runs.
 */
package com.xk72.charles.gui.menus;

import com.xk72.charles.gui.CharlesFrame;
import com.xk72.charles.gui.settings.ProfilesDialog;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JComponent;

/**
 * Opens the profiles dialog.
 */
class ProfilesAction extends AbstractAction {
    final CharlesFrame frame;
    final JComponent menu;

    ProfilesAction(JComponent menu, String name, CharlesFrame frame) {
        super(name);
        this.menu = menu;
        this.frame = frame;
    }

    public void actionPerformed(ActionEvent e) {
        // A fresh dialog is built per call, so no dialog state survives between openings.
        new ProfilesDialog(frame, "Profiles").setVisible(true);
    }
}

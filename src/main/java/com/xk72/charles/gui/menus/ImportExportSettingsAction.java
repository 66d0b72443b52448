/*
 * Action that opens a new import/export settings dialog, owned by the frame, each time it runs.
 */
package com.xk72.charles.gui.menus;

import com.xk72.charles.gui.CharlesFrame;
import com.xk72.charles.gui.settings.ImportExportDialog;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JComponent;

/**
 * Opens the dialog that imports and exports settings.
 */
class ImportExportSettingsAction extends AbstractAction {
    final CharlesFrame frame;
    final JComponent menu;

    ImportExportSettingsAction(JComponent menu, String name, CharlesFrame frame) {
        super(name);
        this.menu = menu;
        this.frame = frame;
    }

    /**
     * A fresh dialog is built on every call, so nothing entered in one opening carries over to the
     * next.
     */
    public void actionPerformed(ActionEvent e) {
        new ImportExportDialog(frame, "Import/Export Settings").setVisible(true);
    }
}

/*
 * Action that opens the Publish Gist settings as a general settings dialog that wraps the Gist
 * settings panel.
 */
package com.xk72.charles.gui.menus;

import com.xk72.charles.gui.CharlesFrame;
import com.xk72.charles.gui.settings.GistIntegrationSettingsPanel;
import com.xk72.charles.gui.settings.SettingsDialog;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JComponent;

/**
 * Opens the Publish Gist settings dialog.
 */
class PublishGistSettingsAction extends AbstractAction {
    final CharlesFrame frame;
    final JComponent menu;

    PublishGistSettingsAction(JComponent menu, String name, CharlesFrame frame) {
        super(name);
        this.menu = menu;
        this.frame = frame;
    }

    public void actionPerformed(ActionEvent e) {
        // A new panel and a new dialog are made on every call, so the panel reads its values
        // afresh each time it opens.
        new SettingsDialog(frame, "Publish Gist Settings", new GistIntegrationSettingsPanel()).setVisible(true);
    }
}

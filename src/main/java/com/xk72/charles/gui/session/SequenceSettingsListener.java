/*
 * Opens a "Sequence Settings" dialog around a new settings panel, owned by the window that
 * ActiveWindowFinder reports.
 */
package com.xk72.charles.gui.session;

import com.xk72.charles.gui.lib.ActiveWindowFinder;
import com.xk72.charles.gui.settings.SequenceSettingsPanel;
import com.xk72.charles.gui.settings.SettingsDialog;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class SequenceSettingsListener implements ActionListener {

    final AbstractSessionFrame frame;

    SequenceSettingsListener(AbstractSessionFrame frame) {
        this.frame = frame;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        SequenceSettingsPanel pan = new SequenceSettingsPanel();

        Window w = ActiveWindowFinder.getActiveWindow2();

        SettingsDialog dlg;
        // SettingsDialog needs a Frame or a Dialog owner. Any window that is not a Frame is cast
        // to Dialog.
        if (w instanceof Frame) {
            dlg = new SettingsDialog((Frame)w, "Sequence Settings", pan);
        } else {
            dlg = new SettingsDialog((Dialog)w, "Sequence Settings", pan);
        }

        dlg.setVisible(true);
    }

}

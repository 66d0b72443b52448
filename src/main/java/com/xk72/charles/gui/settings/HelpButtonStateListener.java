/*
 * Keeps a Help button in step with the settings dialog's selected page, enabling it only when that
 * panel reports non-null help.
 */
package com.xk72.charles.gui.settings;

import javax.swing.JButton;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class HelpButtonStateListener
        implements ChangeListener {

    final JButton button;
    final SettingsDialog dialog;

    HelpButtonStateListener(SettingsDialog dialog, JButton button) {
        this.dialog = dialog;
        this.button = button;
    }

    @Override
    public void stateChanged(final ChangeEvent e) {
        final SettingsPanel panel = dialog.getSelectedPanel();
        // With no panel selected, the button keeps whatever state it already had.
        if (panel != null)
            button.setEnabled(panel.getHelp() != null);
    }
}

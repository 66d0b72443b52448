/*
 * Action listener that clears the user interface configuration's record of warnings already seen,
 * reached through the prompts panel's context.
 */
package com.xk72.charles.gui.settings;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ClearWarningsListener implements ActionListener {
    final PromptsSettingsPanel panel;

    ClearWarningsListener(PromptsSettingsPanel panel) {
        this.panel = panel;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        panel.ctx.getConfiguration().getUserInterfaceConfiguration().getWarningsSeen().clear();
    }
}

package com.xk72.charles.tools.breakpoints;

import com.xk72.charles.gui.lib.LocationPanel;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Form row that puts the scheme field next to the location fields.
 */
class SchemeFormRow extends LocationPanel {
    final BreakpointsTool.MySettingsPanel settingsPanel;
    final BreakpointsTool.MySettingsPanel.BreakpointFormPanel formPanel;

    SchemeFormRow(BreakpointsTool.MySettingsPanel.BreakpointFormPanel formPanel, BreakpointsTool.MySettingsPanel settingsPanel) {
        this.formPanel = formPanel;
        this.settingsPanel = settingsPanel;
        // LocationPanel calls configurePanel from its constructor, before formPanel is set here,
        // so the scheme row is put at the top of the panel now.
        configureSchemeRow(getPanel());
    }

    private void configureSchemeRow(JPanel panel) {
        panel.add(new JLabel("Scheme:"), 0);
        // "grow 0" keeps the scheme field at its preferred width.
        panel.add(formPanel.scheme, "grow 0", 1);
    }
}

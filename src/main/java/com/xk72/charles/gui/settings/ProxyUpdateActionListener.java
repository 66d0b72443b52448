/*
 * Refreshes the external proxy panel's form on every action event from the control it is attached
 * to, without reading the event itself.
 */
package com.xk72.charles.gui.settings;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ProxyUpdateActionListener implements ActionListener {
    final ExternalProxySettingsPanel panel;

    ProxyUpdateActionListener(ExternalProxySettingsPanel panel) {
        this.panel = panel;
    }

    public void actionPerformed(final ActionEvent e) {
        panel.updateForm();
    }
}

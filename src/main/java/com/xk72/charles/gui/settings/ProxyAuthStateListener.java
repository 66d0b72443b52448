/*
 * Keeps the proxy credential controls in step with the requires-authentication checkbox. The
 * username and password labels and fields follow the checkbox alone, while the domain label,
 * domain field and editor help also need showDomainEditor.
 */
package com.xk72.charles.gui.settings;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class ProxyAuthStateListener implements ChangeListener {
    final ExternalProxySettingsPanel panel;

    ProxyAuthStateListener(ExternalProxySettingsPanel panel) {
        this.panel = panel;
    }

    public void stateChanged(final ChangeEvent e) {
        // For example, with showDomainEditor false and the box ticked, username and password are
        // enabled but the domain controls stay disabled.
        panel.lProxyDomain.setEnabled(panel.showDomainEditor && panel.bRequiresAuthentication.isSelected());
        panel.lProxyUsername.setEnabled(panel.bRequiresAuthentication.isSelected());
        panel.lProxyPassword.setEnabled(panel.bRequiresAuthentication.isSelected());
        panel.fProxyDomain.setEnabled(panel.showDomainEditor && panel.bRequiresAuthentication.isSelected());
        panel.fProxyUsername.setEnabled(panel.bRequiresAuthentication.isSelected());
        panel.fProxyPassword.setEnabled(panel.bRequiresAuthentication.isSelected());
        panel.lProxyEditorHelp.setEnabled(panel.showDomainEditor && panel.bRequiresAuthentication.isSelected());
    }
}

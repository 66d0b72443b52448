/*
 * Keeps the port forwarding form's source address field enabled only while its source address
 * checkbox is selected.
 */
package com.xk72.charles.tools;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class SourceAddressToggleListener implements ItemListener {

    final PortForwardingTool.MySettingsPanel settingsPanel;
    final PortForwardingTool.MySettingsPanel.PortForwardingFormPanel formPanel;

    SourceAddressToggleListener(PortForwardingTool.MySettingsPanel.PortForwardingFormPanel formPanel,
            PortForwardingTool.MySettingsPanel settingsPanel) {
        this.formPanel = formPanel;
        this.settingsPanel = settingsPanel;
    }

    @Override
    public void itemStateChanged(ItemEvent e) {
        // Reads the checkbox state rather than the event, so it works the same for selection and
        // deselection.
        formPanel.sourceAddress.setEnabled(formPanel.sourceAddressEnabled.isSelected());
    }

}

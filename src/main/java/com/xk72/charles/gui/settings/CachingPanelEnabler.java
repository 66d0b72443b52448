/*
 * Change listener that enables a component only while the owning caching panel is enabled and the
 * given checkbox is selected, recomputing this on each change event it receives.
 */
package com.xk72.charles.gui.settings;

import java.awt.Component;

import javax.swing.JCheckBox;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class CachingPanelEnabler implements ChangeListener {
    final Component component;
    final JCheckBox checkBox;
    final ProtobufSettingsPanel.CachingPanel panel;

    CachingPanelEnabler(ProtobufSettingsPanel.CachingPanel panel, Component component, JCheckBox box) {
        this.panel = panel;
        this.component = component;
        this.checkBox = box;
    }

    @Override
    public void stateChanged(ChangeEvent e) {
        component.setEnabled(panel.isEnabled() && checkBox.isSelected());
    }
}

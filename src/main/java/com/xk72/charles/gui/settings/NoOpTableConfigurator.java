/*
 * Table callback for the protobuf registry panel whose apply makes no change to the table it is
 * given.
 */
package com.xk72.charles.gui.settings;

import com.xk72.charles.gui.lib.TableCallback;

import javax.swing.JTable;

class NoOpTableConfigurator implements TableCallback {
    final ProtobufSettingsPanel.RegistryPanel panel;

    NoOpTableConfigurator(ProtobufSettingsPanel.RegistryPanel panel) {
        this.panel = panel;
    }

    @Override
    public void apply(JTable table) {

    }
}

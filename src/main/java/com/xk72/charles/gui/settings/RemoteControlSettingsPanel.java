/*
 * Puts one checkbox for the web interface and a short explanation on a settings panel, and greys
 * out the explanation while the box is clear. The four overrides link the panel to its
 * configuration: getConfiguration returns the remote-control configuration held by the context,
 * newConfiguration a fresh one, and setPanelConfiguration and getPanelConfiguration copy the
 * enabled flag into and out of the checkbox.
 */
package com.xk72.charles.gui.settings;

import com.xk72.charles.config.RemoteControlConfiguration;
import com.xk72.charles.gui.lib.FormUtils;

import javax.swing.JCheckBox;
import javax.swing.JTextArea;

/**
 * Settings panel for the web interface: whether it is enabled.
 */
public class RemoteControlSettingsPanel extends AbstractImportExportSettingsPanel<RemoteControlConfiguration> {
    private final JCheckBox enabled = new JCheckBox("Enable web interface");
    private final JTextArea blurb = FormUtils.createBlurb("While enabled, the status bar shows the Web Interface indicator "
            + "and its item in the Proxy menu is ticked.");

    public RemoteControlSettingsPanel() {
        super("Web Interface Settings");
        enabled.addActionListener(new RemoteControlActionListener(this));
        add(enabled);
        add(blurb, "width 400lp");
    }

    /**
     * Shows the explanation as enabled only while the web interface is.
     */
    void refresh() {
        // This runs after each load and, through the listener, after clicks, so the explanation is
        // greyed out exactly while the box is clear.
        blurb.setEnabled(enabled.isSelected());
    }

    @Override
    protected RemoteControlConfiguration getConfiguration() {
        return ctx.getConfiguration().getRemoteControlConfiguration();
    }

    @Override
    protected RemoteControlConfiguration newConfiguration() {
        return new RemoteControlConfiguration();
    }

    @Override
    protected void getPanelConfiguration(final RemoteControlConfiguration configuration) {
        configuration.setEnabled(enabled.isSelected());
    }

    @Override
    protected void setPanelConfiguration(final RemoteControlConfiguration configuration) {
        enabled.setSelected(configuration.isEnabled());
        // Swing's setSelected fires no ActionEvent, so the listener does not run here and refresh
        // must be called directly to match the loaded value.
        refresh();
    }
}

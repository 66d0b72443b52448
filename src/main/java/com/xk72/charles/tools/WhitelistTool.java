/*
 * Registers the WhitelistTool: it supplies a settings panel, a WhitelistFilter built from this
 * tool, a keyboard shortcut, and WhitelistConfiguration as its configuration type. Its enabled
 * state is read from the configuration's tool-enabled flag.
 */
package com.xk72.charles.tools;

import com.renleto.CharlesContext;
import com.xk72.charles.config.Configuration;
import com.xk72.charles.gui.settings.SettingsPanel;
import com.xk72.charles.tools.lib.EnabledToolConfiguration;
import com.xk72.charles.tools.lib.SelectedHostsToolConfiguration;

import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

/**
 * Tool that only passes locations matching its configured list; the blocking action comes from
 * WhitelistTool.WhitelistConfiguration.
 */
public class WhitelistTool extends AbstractLocationSelectingTool {

    public static final int ORDER = 60;

    public WhitelistTool() {
        super(CharlesContext.getInstance().getBundle().getString("tools.Whitelist.name"));
    }

    @Override
    public KeyStroke getAccelerator() {
        // The shortcut is W with the platform menu key plus Alt, e.g. Cmd+Option+W on macOS.
        return KeyStroke.getKeyStroke(KeyEvent.VK_W, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx() | InputEvent.ALT_DOWN_MASK);
    }

    @Override
    public SettingsPanel getSettingsPanel() {
        // A new panel is built on every call rather than reused.
        WhitelistTool$MySettingsPanel panel = new WhitelistTool$MySettingsPanel(this, getName());
        return panel;
    }

    @Override
    public boolean hasSettingsPanel() {
        return true;
    }

    @Override
    public Class<? extends Configuration> getConfigurationClass() {
        // The settings panel casts the tool's configuration to this class, so the two must agree.
        return WhitelistTool.WhitelistConfiguration.class;
    }

    @Override
    protected boolean isConfigEnabled(EnabledToolConfiguration config) {
        return config.isToolEnabled();
    }

    @Override
    protected CharlesToolFilter createFilter() {
        return new WhitelistFilter(this);
    }

    /**
     * Allow list settings: the allowed locations and what happens to any other request, 0 to drop
     * the connection or 1 to return a 403 response.
     */
    public static class WhitelistConfiguration extends SelectedHostsToolConfiguration {
        /**
         * Defaults to 0, so a fresh configuration drops the connection for requests it blocks.
         */
        private int action;

        public int getAction() {
            return action;
        }

        public void setAction(int action) {
            this.action = action;
        }
    }
}

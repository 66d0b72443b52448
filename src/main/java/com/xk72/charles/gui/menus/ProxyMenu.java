/*
 * Builds the Proxy menu: toggles for recording, SSL proxying, throttling and breakpoints, then
 * their settings items, the proxy tools, the platform system-proxy checkboxes and the connection
 * settings. Each toggle takes its starting label or check state from the current state and gets a
 * listener that acts on clicks. It also registers a second listener on the model, so the label or
 * check follows later changes. Item order is fixed by the order of calls in the constructor, with
 * separators between the groups.
 */
package com.xk72.charles.gui.menus;

import com.renleto.CharlesContext;
import com.xk72.charles.config.ProxyConfiguration;
import com.xk72.charles.gui.CharlesFrame;
import com.xk72.charles.macos.MacOSManager;
import com.xk72.charles.mozilla.MozillaProxySettings;
import com.xk72.charles.tools.breakpoints.IBreakpointsTool;
import com.xk72.charles.tools.gui.CharlesGUITool;
import com.xk72.charles.tools.gui.ToolCheckBoxMenuItem;
import com.xk72.charles.tools.lib.CharlesTool;
import com.xk72.charles.win32.Win32ProxySettings;

import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;

public class ProxyMenu extends JMenu {

    /**
     * Platform proxy items are added only when their checks pass here, once, so whether they
     * appear is fixed when the menu is built.
     */
    public ProxyMenu(String name, CharlesFrame charlesFrame) {
        super(name);

        // Fetched once and passed to the builders that read configuration, tools or the proxy
        // manager.
        final CharlesContext context = CharlesContext.getInstance();

        add(createRecordingMenuItem(charlesFrame));
        add(createSslProxyingMenuItem(context));
        add(createThrottlingMenuItem(context));
        add(createBreakpointsMenuItem(context));
        addSeparator();

        add(charlesFrame.recordingSettingsAction);

        // JMenu.add(Action) returns the item it creates, so the accelerator is set on the result.
        // Shift plus menu key and L opens the settings; menu key and L alone toggles SSL proxying.
        add(charlesFrame.sslSettingsAction).setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_L, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx() | InputEvent.SHIFT_DOWN_MASK));
        addThrottleSettingsItem(charlesFrame);

        addProxyToolItems(context);

        addSeparator();

        if (Win32ProxySettings.isAvailable())
            addWindowsProxyMenuItem();
        if (MacOSManager.isMacOSAvailable())
            addMacOsProxyMenuItem();
        if (MozillaProxySettings.hasInstalledProfiles())
            add(createMozillaProxyMenuItem());

        addSeparator();

        add(charlesFrame.proxySettingsAction);
        add(charlesFrame.dnsSettingsAction);
        add(charlesFrame.accessControlSettingsAction);
        add(createExternalProxyMenuItem(charlesFrame, context));
        add(createExternalDnsResolverMenuItem(charlesFrame, context));
        add(createRemoteControlMenuItem(charlesFrame, context));
    }

    /**
     * Replacing the button model after construction means the check state is read from
     * RemoteControlItemModel, while the label and click handling still come from the settings
     * action.
     */
    private JCheckBoxMenuItem createRemoteControlMenuItem(CharlesFrame charlesFrame, CharlesContext context) {
        final JCheckBoxMenuItem menuItem = new JCheckBoxMenuItem(charlesFrame.remoteControlSettingsAction);
        menuItem.setModel(new RemoteControlItemModel(this, context));
        return menuItem;
    }

    /**
     * Same pattern as the remote control item, with ExternalProxyItemModel supplying the check
     * state.
     */
    private JCheckBoxMenuItem createExternalProxyMenuItem(CharlesFrame charlesFrame, CharlesContext context) {
        final JCheckBoxMenuItem externalProxyCheckItem = new JCheckBoxMenuItem(charlesFrame.externalProxySettingsAction);
        externalProxyCheckItem.setModel(new ExternalProxyItemModel(this, context));
        return externalProxyCheckItem;
    }

    /**
     * Same pattern again, with ExternalDnsItemModel supplying the check state.
     */
    private JCheckBoxMenuItem createExternalDnsResolverMenuItem(CharlesFrame charlesFrame, CharlesContext context) {
        final JCheckBoxMenuItem dnsCheckItem = new JCheckBoxMenuItem(charlesFrame.externalDnsResolverSettingsAction);
        dnsCheckItem.setModel(new ExternalDnsItemModel(this, context));
        return dnsCheckItem;
    }


    /**
     * The check state is read once from MozillaProxySettings. After that, ProxyMenuItemListener
     * handles the item's changes, and EnabledCheckBoxSyncListener, registered with the settings,
     * is given the item and that same listener. The item is returned for the caller to add.
     */
    private JCheckBoxMenuItem createMozillaProxyMenuItem() {
        final JCheckBoxMenuItem mozillaProxyCheckItem = new JCheckBoxMenuItem("Mozilla Firefox Proxy");
        mozillaProxyCheckItem.setSelected(MozillaProxySettings.isEnabled());
        mozillaProxyCheckItem.setMnemonic('f');
        mozillaProxyCheckItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx() | InputEvent.SHIFT_DOWN_MASK));

        final ProxyMenuItemListener toggleListener = new ProxyMenuItemListener(this);
        mozillaProxyCheckItem.addItemListener(toggleListener);

        MozillaProxySettings.addListener(new EnabledCheckBoxSyncListener(this, mozillaProxyCheckItem, toggleListener));

        return mozillaProxyCheckItem;
    }

    /**
     * Same wiring as the Mozilla item against the MacOSManager singleton, using
     * MacOSProxyItemListener and ProxyEnabledSyncListener; this builder adds the item itself.
     */
    private void addMacOsProxyMenuItem() {
        final JCheckBoxMenuItem macOsProxyCheckItem = new JCheckBoxMenuItem("macOS Proxy");
        macOsProxyCheckItem.setSelected(MacOSManager.getInstance().isEnabled());
        macOsProxyCheckItem.setMnemonic('m');
        macOsProxyCheckItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_P, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx() | InputEvent.SHIFT_DOWN_MASK));

        final MacOSProxyItemListener toggleListener = new MacOSProxyItemListener(this);
        macOsProxyCheckItem.addItemListener(toggleListener);

        MacOSManager.getInstance().addListener(new ProxyEnabledSyncListener(this, macOsProxyCheckItem, toggleListener));

        add(macOsProxyCheckItem);
    }

    /**
     * Same wiring against Win32ProxySettings, using Win32ProxyItemListener and
     * EnabledMenuItemSyncListener; the item is added here.
     */
    private void addWindowsProxyMenuItem() {
        final JCheckBoxMenuItem windowsProxyCheckItem = new JCheckBoxMenuItem("Windows Proxy");
        windowsProxyCheckItem.setSelected(Win32ProxySettings.isEnabled());
        windowsProxyCheckItem.setMnemonic('w');
        windowsProxyCheckItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_P, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx() | InputEvent.SHIFT_DOWN_MASK));

        final Win32ProxyItemListener toggleListener = new Win32ProxyItemListener(this);
        windowsProxyCheckItem.addItemListener(toggleListener);

        Win32ProxySettings.addListener(new EnabledMenuItemSyncListener(this, windowsProxyCheckItem, toggleListener));

        add(windowsProxyCheckItem);
    }

    private void addProxyToolItems(CharlesContext context) {
        for (CharlesTool tool : context.getProxyTools()) {
            // A null entry in the tool list stands for a separator.
            if (tool == null) {
                addSeparator();
            }
            else if (tool instanceof IBreakpointsTool) {
                final JMenuItem menuItem = new JMenuItem(((IBreakpointsTool) tool).getAction());
                menuItem.setAccelerator(((IBreakpointsTool)tool).getAccelerator());
                add(menuItem);
                addSeparator();
            }
            else if (tool instanceof CharlesGUITool) {
                add(new ToolCheckBoxMenuItem((CharlesGUITool) tool, true));
            }
        }
    }

    /**
     * Shift plus menu key and T; menu key and T alone belongs to the throttling toggle.
     */
    private void addThrottleSettingsItem(CharlesFrame charlesFrame) {
        add(new ThrottleSettingsAction(this, "Throttle Settings…", charlesFrame))
                .setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_T, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx() | InputEvent.SHIFT_DOWN_MASK));
    }

    /**
     * The starting label comes from isActive() at build time. BreakpointsToggleListener flips the
     * tool on click, and BreakpointsToolListener rewrites the label on each activation or
     * deactivation.
     */
    private JMenuItem createBreakpointsMenuItem(CharlesContext context) {
        final IBreakpointsTool breakpointsTool = context.getTool(IBreakpointsTool.class);
        boolean enabledByDefault = breakpointsTool.isActive();
        final JMenuItem breakpointsItem = new JMenuItem(enabledByDefault ? "Disable Breakpoints" : "Enable Breakpoints");
        breakpointsItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_K, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()));
        breakpointsItem.addActionListener(new BreakpointsToggleListener(this, breakpointsTool));

        breakpointsTool.addToolListener(new BreakpointsToolListener(this, breakpointsItem));
        return breakpointsItem;
    }

    /**
     * The click listener flips decryptSSL on the shared ProxyConfiguration and reapplies it. The
     * listener bound to the "decryptSSL" property rewrites the label on each change, so the label
     * starts from and then tracks that one flag.
     */
    private JMenuItem createSslProxyingMenuItem(CharlesContext context) {
        final ProxyConfiguration proxyConfiguration = context.getConfiguration().getProxyConfiguration();
        final JMenuItem sslProxyingItem = new JMenuItem(proxyConfiguration.isDecryptSSL() ? "Stop SSL Proxying" : "Start SSL Proxying");
        sslProxyingItem.setMnemonic('p');
        sslProxyingItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_L, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()));
        sslProxyingItem.addActionListener(new SslProxyingToggleListener(this, proxyConfiguration, context));

        proxyConfiguration.addPropertyChangeListener("decryptSSL", new SslProxyingPropertyListener(this, sslProxyingItem));

        return sslProxyingItem;
    }

    /**
     * Throttling state lives on the proxy manager. ThrottlingToggleListener flips it through
     * setThrottling, and ThrottlingPropertyListener, bound to the "throttling" property, relabels
     * the item.
     */
    private JMenuItem createThrottlingMenuItem(CharlesContext context) {
        // The label starts from the current throttling state; the listener follows later changes.
        final JMenuItem menuItem = new JMenuItem(context.getProxyManager().isThrottling() ? "Stop Throttling" : "Start Throttling");
        menuItem.setMnemonic('t');
        menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_T, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()));
        menuItem.addActionListener(new ThrottlingToggleListener(this, context));
        context.getProxyManager().addPropertyChangeListener("throttling", new ThrottlingPropertyListener(this, menuItem));
        return menuItem;
    }

    /**
     * Static, so it can be called without a menu instance; the message goes through the context
     * singleton's error method.
     */
    public static void reportInactiveProxyServers() {
        CharlesContext.getInstance().error("One or more of the required proxy servers are not currently active. Please check the Proxy Settings.");
    }

    /**
     * The item starts disabled and labelled "Start Recording" whatever the recording state.
     * RecordingEnabledListener, on the frame, enables it when a session window is selected, and
     * RecordingMenuItemListener is registered on the proxy manager with no property name filter.
     */
    private JMenuItem createRecordingMenuItem(final CharlesFrame charlesFrame) {
        final JMenuItem recordingItem = new JMenuItem("Start Recording");
        recordingItem.setEnabled(false);
        recordingItem.setMnemonic('r');
        recordingItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_R, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()));
        recordingItem.addActionListener(new RecordingToggleListener(this, charlesFrame));

        charlesFrame.addPropertyChangeListener(new RecordingEnabledListener(this, recordingItem));

        CharlesContext.getInstance().getProxyManager().addPropertyChangeListener(new RecordingMenuItemListener(this, recordingItem, charlesFrame));

        return recordingItem;
    }
}

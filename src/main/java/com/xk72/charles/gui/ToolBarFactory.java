/*
 * Builds the main window's toolbar, in order: a clear button; toggles for recording, SSL proxying,
 * throttling and breakpoints; compose, repeat and validate; a purchase button when unlicensed;
 * then tools and settings. Each toggle takes its starting selection and tooltip from the proxy
 * manager, the configuration or the breakpoints tool. It forwards clicks through an item listener
 * and registers a property or tool listener so the button follows outside changes. Icons come from
 * a per-platform folder, and a dark variant is used when the frame is dark. createToolBar sets
 * darkMode before building any button, and every helper reads it.
 */
package com.xk72.charles.gui;

import com.renleto.CharlesContext;
import com.renleto.LicenseState;
import com.renleto.ProxyManager;
import com.xk72.charles.config.ProxyConfiguration;
import com.xk72.charles.gui.lib.AquaAppearance;
import com.xk72.charles.gui.lib.IconLoader;
import com.xk72.charles.gui.lib.UIUtils;
import com.xk72.charles.gui.menus.HelpMenu;
import com.xk72.charles.macos.MacOSManager;
import com.xk72.charles.tools.breakpoints.IBreakpointsTool;

import java.awt.event.ItemListener;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;

import net.miginfocom.swing.MigLayout;

public class ToolBarFactory {
    /**
     * "toolbar16" when macOS support is available, otherwise "toolbar20"; fixed for the life of
     * the factory.
     */
    private final String iconFolder;
    /**
     * Dark state of the frame's root pane, captured at the start of each createToolBar call; a
     * factory reused for another frame picks up that frame's state.
     */
    private boolean darkMode;

    public ToolBarFactory() {
        super();

        if (MacOSManager.isMacOSAvailable()) {
            iconFolder = "toolbar16";
        } else {
            iconFolder = "toolbar20";
        }
    }

    public JToolBar createToolBar(CharlesFrame frame) {
        darkMode = AquaAppearance.isDark(frame.getRootPane());

        JToolBar toolBar = new JToolBar();

        // The macOS row is centred with insets "5 r 0 r", the others use "2 r 2 r", and both end
        // with the related gap; for example, off macOS the result is "ins 2 r 2 r, gap r".
        String constraints;
        if (MacOSManager.isMacOSAvailable()) {
            constraints = "center, " + "ins 5 r 0 r, ";
        } else {
            constraints = "ins 2 r 2 r, ";
        }
        constraints += "gap r";

        toolBar.setLayout(new MigLayout(constraints));
        toolBar.setFloatable(false);

        UIUtils.configureToolBar(toolBar);

        CharlesContext charlesContext = CharlesContext.getInstance();
        ProxyManager proxyManager = charlesContext.getProxyManager();

        // Passes the switchboard's holders themselves, not the actions inside them, so these
        // buttons stay tied to slots that reset and setAction refill.
        toolBar.add(createActionButton(frame.getActionSwitchboard().clearAction, "Clear", "Clear"));
        addSeparator(toolBar);
        toolBar.add(createRecordButton(frame, proxyManager));
        toolBar.add(createSslButton(proxyManager));
        toolBar.add(createThrottleButton(proxyManager));
        toolBar.add(createBreakpointsButton(charlesContext));
        addSeparator(toolBar);
        AbstractButton composeButton = createActionButton(frame.getActionSwitchboard().composeAction, "Compose", "Compose");
        AbstractButton repeatButton = createActionButton(frame.getActionSwitchboard().repeatAction, "Repeat", "Repeat");
        AbstractButton validateButton = createActionButton(frame.getActionSwitchboard().validateAction, "Validate", "Validate");
        toolBar.add(composeButton);
        toolBar.add(repeatButton);
        toolBar.add(validateButton);

        addSeparator(toolBar);

        // The licence check runs once, when the toolbar is built; nothing here removes the button
        // later.
        if (!LicenseState.isLicensed()) {
            toolBar.add(createActionButtonWithTooltip(HelpMenu.purchaseLicenseAction, "Buy", "Purchase", "Purchase a License"));
        }

        toolBar.add(createToolsButton(charlesContext));
        toolBar.add(createSettingsButton(frame));

        return toolBar;
    }

    private AbstractButton createToolsButton(CharlesContext charlesContext) {
        AbstractButton button = createActionButton(new ToolsAction(this, charlesContext), "Tools", "Tools");
        button.putClientProperty("JComboBox.isPopDown", true);
        return button;
    }

    private AbstractButton createSettingsButton(CharlesFrame frame) {
        return createActionButton(new SettingsAction(this, frame), "Settings", "Settings");
    }

    private AbstractButton createBreakpointsButton(CharlesContext charlesContext) {
        // The starting selection and tooltip reflect whether the breakpoints tool is active now;
        // the tool listener gets the button so it can keep it in step afterwards.
        IBreakpointsTool breakpointsTool = charlesContext.getTool(IBreakpointsTool.class);
        boolean selected = breakpointsTool.isActive();
        String tooltipMessage = selected ? "Disable Breakpoints" : "Enable Breakpoints";
        AbstractButton breakpointsButton = createToggleButtonWithListener(new BreakpointsToggleListener(this, breakpointsTool), "Breakpoints", "Breakpoints", tooltipMessage, selected);
        breakpointsTool.addToolListener(new BreakpointsToolListener(this, breakpointsButton));
        // The selected-state icon uses the "BreakpointsOn" name, while configureButton gives the
        // normal icon from "Breakpoints".
        applyIcon(breakpointsButton, "BreakpointsOn");
        return breakpointsButton;
    }

    private AbstractButton createThrottleButton(ProxyManager proxyManager) {
        boolean selected = proxyManager.isThrottling();
        String tooltipMessage = selected ? "Stop Throttling" : "Start Throttling";
        AbstractButton throttleButton = createToggleButtonWithListener(new ToolActivationListener(this, proxyManager), "Throttle", "Throttling", tooltipMessage, selected);
        proxyManager.addPropertyChangeListener("throttling", new ThrottlingButtonListener(this, throttleButton));
        applyIcon(throttleButton, "Throttling");
        return throttleButton;
    }

    private AbstractButton createRecordButton(CharlesFrame frame, ProxyManager proxyManager) {
        // Recording counts as on whenever the proxy manager holds a recording session; changes to
        // "recordingSession" and to the frame's "selectedFrame" each reach the button through
        // their own listener.
        boolean selected = proxyManager.getRecordingSession() != null;
        String tooltipMessage = selected ? "Stop Recording" : "Start Recording";
        AbstractButton recordButton = createToggleButtonWithListener(new SessionSelectionListener(this, frame, proxyManager), "Record", "Recording", tooltipMessage, selected);
        proxyManager.addPropertyChangeListener("recordingSession", new RecordingButtonListener(this, recordButton));
        frame.addPropertyChangeListener("selectedFrame", new SessionFrameEnabledListener(this, recordButton));
        applyIcon(recordButton, "Recording");
        return recordButton;
    }

    private AbstractButton createSslButton(ProxyManager proxyManager) {
        // SSL state is read from, and listened for on, the proxy configuration's "decryptSSL"
        // property, while the click listener also gets the proxy manager.
        ProxyConfiguration proxyConfiguration = CharlesContext.getInstance().getConfiguration().getProxyConfiguration();

        boolean selected = proxyConfiguration.isDecryptSSL();
        String tooltipMessage = selected ? "Stop SSL Proxying" : "Start SSL Proxying";
        AbstractButton toggleButton = createToggleButtonWithListener(new SslItemListener(this, proxyConfiguration, proxyManager), "SSL", "SSL Proxying", tooltipMessage, selected);
        proxyConfiguration.addPropertyChangeListener("decryptSSL", new SslButtonListener(this, toggleButton));
        applyIcon(toggleButton, "SSLOn");
        return toggleButton;
    }

    private void applyIcon(AbstractButton button, String iconName) {
        // Sets only the selected-state icons, which add to the normal and disabled icons set by
        // configureButton; the dark variant is looked up as the name plus "-Dark".
        ImageIcon icon = IconLoader.getIcon(iconName, iconFolder);
        ImageIcon darkIcon = IconLoader.getIcon(iconName + "-Dark", iconFolder);
        if (darkIcon != null && darkMode) {
            button.setSelectedIcon(darkIcon);
            button.setDisabledSelectedIcon(IconLoader.getDisabledIcon(darkIcon));
            button.setRolloverSelectedIcon(darkIcon);
            // This listener is attached only when a dark variant exists and the toolbar was built
            // dark; in every other case the selected icons stay the light ones.
            AquaAppearance.addAppearanceListener(button, event -> {
                if (AquaAppearance.isDark(button)) {
                    button.setSelectedIcon(darkIcon);
                    button.setDisabledSelectedIcon(IconLoader.getDisabledIcon(darkIcon));
                    button.setRolloverSelectedIcon(darkIcon);
                } else {
                    button.setSelectedIcon(icon);
                    button.setDisabledSelectedIcon(IconLoader.getDisabledIcon(icon));
                    button.setRolloverSelectedIcon(icon);
                }
            });
        } else {
            button.setSelectedIcon(icon);
            button.setDisabledSelectedIcon(IconLoader.getDisabledIcon(icon));
            button.setRolloverSelectedIcon(icon);
        }
    }

    private void addSeparator(JToolBar bar) {
        bar.addSeparator();
    }

    private AbstractButton createActionButton(Action action, String title, String name) {
        return createActionButtonWithTooltip(action, title, name, name);
    }

    private AbstractButton createToggleButtonWithListener(ItemListener itemListener, String title, String name, String tooltipMessage, boolean selected) {
        // Selection is set before the listener is attached, so setting the starting state fires no
        // item event into the proxy or tool.
        JToggleButton button = new JToggleButton();
        button.setSelected(selected);
        button.addItemListener(itemListener);
        return configureButton(button, title, name, tooltipMessage);
    }

    private AbstractButton createActionButtonWithTooltip(Action action, String title, String name, String tooltipMessage) {
        JButton button = new JButton(action);
        // Standard Swing property that keeps the action's name off the button, so only the icon
        // and tooltip show.
        button.putClientProperty("hideActionText", Boolean.TRUE);
        return configureButton(button, title, name, tooltipMessage);
    }

    private AbstractButton configureButton(AbstractButton abstractButton, String iconName, String name, String tooltipMessage) {
        // The title doubles as the icon name; for example, "Record" loads "Record" and
        // "Record-Dark" from iconFolder.
        ImageIcon icon = IconLoader.getIcon(iconName, iconFolder);
        ImageIcon darkIcon = IconLoader.getIcon(iconName + "-Dark", iconFolder);

        // Clears any text, so the button shows just its icon, with the tooltip carrying the label.
        abstractButton.setText(null);

        if (darkIcon != null && darkMode) {
            abstractButton.setIcon(darkIcon);
            abstractButton.setDisabledIcon(IconLoader.getDisabledIcon(darkIcon));
        } else {
            abstractButton.setIcon(icon);
            abstractButton.setDisabledIcon(IconLoader.getDisabledIcon(icon));
        }

        abstractButton.setToolTipText(tooltipMessage);
        abstractButton.setVerticalTextPosition(AbstractButton.BOTTOM);
        abstractButton.setHorizontalTextPosition(SwingConstants.CENTER);
        // Client properties read by the macOS Aqua look and feel, which draw each button as a
        // standalone segmented control.
        abstractButton.putClientProperty("JButton.buttonType", "segmented");
        abstractButton.putClientProperty("JButton.segmentPosition", "only");

        // Unlike in applyIcon, this listener is attached whenever a dark variant exists, whatever
        // darkMode was, so the normal and disabled icons follow later appearance changes.
        if (darkIcon != null) {
            AquaAppearance.addAppearanceListener(abstractButton, event -> {
                if (AquaAppearance.isDark(abstractButton)) {
                    abstractButton.setIcon(darkIcon);
                    abstractButton.setDisabledIcon(IconLoader.getDisabledIcon(darkIcon));
                } else {
                    abstractButton.setIcon(icon);
                    abstractButton.setDisabledIcon(IconLoader.getDisabledIcon(icon));
                }
            });
        }

        return abstractButton;
    }
}

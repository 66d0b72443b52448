/*
 * Installs and removes a system tray icon whose popup menu mirrors and controls application state:
 * frame visibility, recording, throttling, breakpoints, OS and browser proxy settings, and
 * external proxies. install builds everything once and wires listeners in both directions, so
 * checkboxes can follow changes made elsewhere. It records the icon and the frame listeners in a
 * static TrayState, which uninstall uses to detach them. The tray image is chosen from the
 * recording and throttling flags and from the icon width the tray reports. The message methods
 * show balloon notifications through the installed icon, except on macOS.
 */
package com.xk72.charles.gui;

import com.renleto.CharlesContext;
import com.xk72.charles.config.ExternalProxyConfiguration;
import com.xk72.charles.gui.lib.HiDpiSupport;
import com.xk72.charles.macos.AppEventRegistration;
import com.xk72.charles.macos.MacOSManager;
import com.xk72.charles.mozilla.MozillaProxySettings;
import com.xk72.charles.tools.breakpoints.IBreakpointsTool;
import com.xk72.charles.win32.Win32Libraries;
import com.xk72.charles.win32.Win32ProxySettings;

import java.awt.AWTException;
import java.awt.CheckboxMenuItem;
import java.awt.Frame;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Notifier {

    private static final String SHOW_LABEL = "Show Charles";
    private static final String HIDE_LABEL = "Hide Charles";

    private static final Logger LOG = Logger.getLogger("com.xk72.charles.gui.TrayIconUtils");

    /**
     * These flags select the tray image variant in getTrayImage; install seeds them from the proxy
     * manager before the first image is loaded.
     */
    boolean recording;
    boolean throttling;
    /**
     * The icon width reported by the tray, in pixels. It stays 0 until install measures it, and 0
     * makes getTrayImage use only the generic, unsized image path.
     */
    private int trayIconWidth;

    private Notifier() {}

    /**
     * Non-null exactly while an icon is installed. It is volatile, so isInstalled and showMessage
     * see install and uninstall from any thread.
     */
    private static volatile TrayState trayState;

    public static void install(final CharlesFrame frame) {
        // A second install, or an install on a platform without a system tray, returns without
        // doing anything.
        if (trayState != null || !SystemTray.isSupported()) {
            return;
        }

        final CharlesContext context = CharlesContext.getInstance();

        // The same listener is given both to the visibility item's listener and to the tray icon's
        // action.
        BringToFrontListener bringToFrontListener = new BringToFrontListener(frame);

        try {
            PopupMenu popup = new PopupMenu();
            MenuItem toggleVisibilityItem = new MenuItem();
            toggleVisibilityItem.addActionListener(new FrameHideActionListener(frame, bringToFrontListener));
            // A frame that is showing and not iconified offers Hide; a hidden or minimized frame
            // offers Show. The window, component and macOS listeners below are each handed this
            // item.
            if (frame.isShowing() && frame.getState() == Frame.NORMAL) {
                toggleVisibilityItem.setLabel(HIDE_LABEL);
            } else {
                toggleVisibilityItem.setLabel(SHOW_LABEL);
            }

            MenuLabelWindowListener windowListener = new MenuLabelWindowListener(toggleVisibilityItem);
            frame.addWindowListener(windowListener);

            MenuLabelComponentListener componentListener = new MenuLabelComponentListener(toggleVisibilityItem);
            frame.addComponentListener(componentListener);

            // mac-specific listener
            final AppEventRegistration registration;
            // The registration is kept so uninstall can detach the macOS listener; it is null on
            // other platforms.
            if (MacOSManager.isMacOSAvailable()) {
                registration = MacOSManager.getInstance().addListener(new MenuLabelMacListener(toggleVisibilityItem));
            } else {
                registration = null;
            }

            popup.add(toggleVisibilityItem);

            popup.addSeparator();

            Notifier notifier = new Notifier();

            notifier.recording = context.getProxyManager().getRecordingSession() != null;
            notifier.throttling = context.getProxyManager().isThrottling();

            // trayIconWidth is still 0 here, so this image comes from the generic path. It only
            // serves to build a TrayIcon whose size reveals the tray's icon width.
            Image image = notifier.getTrayImage();

            // measure the tray's icon size before loading the final image
            TrayIcon icon = new TrayIcon(image);

            notifier.trayIconWidth = icon.getSize().width;

            // Rebuilt with the measured width, so getTrayImage can pick or scale a size-specific
            // image. The first TrayIcon is dropped without ever being added to the tray.
            icon = new TrayIcon(notifier.getTrayImage());
            icon.setImageAutoSize(true);

            icon.setToolTip("Charles Web Debugging Proxy");
            icon.addActionListener(bringToFrontListener);

            final CheckboxMenuItem toggleRecording = new CheckboxMenuItem("Recording");
            toggleRecording.addItemListener(new SessionToggleItemListener(context, toggleRecording, frame));
            popup.add(toggleRecording);

            final CheckboxMenuItem toggleThrottling = new CheckboxMenuItem("Throttling");
            toggleThrottling.addItemListener(new ProxyToggleItemListener(context, toggleThrottling));
            popup.add(toggleThrottling);

            // The recording and throttling checkboxes, the notifier and the icon are handed to
            // proxy manager listeners for those two properties.
            context.getProxyManager().addPropertyChangeListener("recordingSession", new TrayIconDirtyListener(toggleRecording, notifier, icon));
            context.getProxyManager().addPropertyChangeListener("throttling", new TrayIconEnabledListener(toggleThrottling, notifier, icon));

            final IBreakpointsTool breakpoints = context.getTool(IBreakpointsTool.class);
            final CheckboxMenuItem toggleBreakpoints = new CheckboxMenuItem("Breakpoints");
            toggleBreakpoints.addItemListener(new BreakpointsToggleListener2(breakpoints, toggleBreakpoints));
            toggleBreakpoints.setState(breakpoints.isActive());
            popup.add(toggleBreakpoints);

            // Registered with the tool so the checkbox can be updated when breakpoints change
            // state outside this menu.
            breakpoints.addToolListener(new ToolCheckboxSync(toggleBreakpoints));

            popup.addSeparator();

            // Set when any OS or browser proxy entry is added, so the separator after that group
            // appears only if the group is non-empty.
            boolean showedentry = false;

            if (Win32ProxySettings.isAvailable()) {
                // add control over windows proxy settings
                final CheckboxMenuItem menuItem = new CheckboxMenuItem("Windows Proxy");

                menuItem.setState(Win32ProxySettings.isEnabled());
                menuItem.addItemListener(new Win32ProxyToggleListener(menuItem));

                Win32ProxySettings.addListener(new EnabledPropertyCheckboxListener(menuItem));

                popup.add(menuItem);
                showedentry = true;
            }

            if (MacOSManager.isMacOSAvailable()) {
                // add control over mac os proxy settings
                final CheckboxMenuItem menuItem = new CheckboxMenuItem("macOS Proxy");

                menuItem.setState(MacOSManager.getInstance().isEnabled());

                menuItem.addItemListener(new MacProxyToggleListener(menuItem));
                MacOSManager.getInstance().addListener(new ProxyEnabledCheckboxListener(menuItem));

                popup.add(menuItem);
                showedentry = true;
            }

            if (MozillaProxySettings.hasInstalledProfiles()) {
                // add control over mozilla firefox proxy settings
                final CheckboxMenuItem menuItem = new CheckboxMenuItem("Mozilla Firefox Proxy");
                menuItem.setState(MozillaProxySettings.isEnabled());

                menuItem.addItemListener(new MozillaProxyToggleListener(menuItem));
                MozillaProxySettings.addListener(new EnabledStateCheckboxListener(menuItem));
                popup.add(menuItem);

                showedentry = true;
            }

            if (showedentry) {
                popup.addSeparator();
            }

            // add control over external proxies
            ExternalProxyConfiguration configuration = CharlesContext.getInstance().getConfiguration().getExternalProxyConfiguration();
            CheckboxMenuItem externalProxiesToggle = new CheckboxMenuItem("External Proxy Servers");
            externalProxiesToggle.setState(configuration.isEnabled());
            externalProxiesToggle.addItemListener(new ExternalProxyToggleListener(configuration));

            configuration.addPropertyChangeListener(new ToggleEnabledCheckboxListener(externalProxiesToggle));

            popup.add(externalProxiesToggle);

            popup.addSeparator();

            // The label follows platform wording: Quit on macOS, Exit elsewhere.
            MenuItem quitItem = new MenuItem(MacOSManager.isMacOSAvailable() ? "Quit Charles" : "Exit Charles");
            quitItem.addActionListener(frame.quitAction);
            popup.add(quitItem);

            icon.setPopupMenu(popup);

            // trayState is assigned only after add succeeds. On AWTException the warning is logged
            // and trayState stays null, so isInstalled reports false.
            SystemTray.getSystemTray().add(icon);

            trayState = new TrayState(icon, windowListener, componentListener, registration);
        } catch (AWTException e) {
            LOG.log(Level.WARNING, e.toString(), e);
        }
    }

    /**
     * Lookup order is the size-specific image first, then the generic one. For example, with width
     * 16 the path is menubar16 (or menubarwin16), then menubar. If the generic image is used, it
     * is scaled to 16 pixels wide, or 32 on HiDPI; a height of -1 keeps the aspect ratio. The
     * result is null when nothing loads.
     */
    final Image getTrayImage() {

        Image image = loadTrayImage(recording, throttling, trayIconWidth);
        if (image == null) {
            // With width 0 the first lookup already used the generic path, so a retry would repeat
            // it.
            if (trayIconWidth == 0) {
                // no size-specific fallback to try
                return image;
            }

            image = loadTrayImage(recording, throttling, 0);
            if (image == null) {
                return image;
            }
            // Generic images are taken to be ICON_SIZE wide, so no scaling happens when the tray
            // asks for exactly 22.
            if (trayIconWidth != 0 && ICON_SIZE != trayIconWidth) {
                if (HiDpiSupport.isHiDpi()) {
                    // On HiDPI the width is doubled, for example 16 becomes 32, which gives the
                    // auto-sized icon twice the pixels.
                    image = image.getScaledInstance(trayIconWidth * 2, -1, Image.SCALE_SMOOTH);
                } else {
                    image = image.getScaledInstance(trayIconWidth, -1, Image.SCALE_SMOOTH);
                }
            }
        }

        return image;
    }

    /**
     * Pixel width assumed for the generic, unsized tray images.
     */
    private static final int ICON_SIZE = 22;

    /**
     * Tries the path with the Windows segment first, then the plain path. When the native library
     * isn't loaded, both paths are identical.
     */
    private static Image loadTrayImage(boolean recording, boolean throttling, int iconSize) {
        String iconPath = buildIconPath(recording, throttling, iconSize, true);
        Image image = HiDpiSupport.loadImage(iconPath);
        if (image != null) {
            return image;
        }
        iconPath = buildIconPath(recording, throttling, iconSize, false);
        return HiDpiSupport.loadImage(iconPath);
    }

    /**
     * Joins "/icons/menubar", an optional "win", an optional size and a state file name. For
     * example, recording without throttling at size 16 with the library loaded gives
     * /icons/menubarwin16/recording.png; size 0 drops the number, giving
     * /icons/menubar/recording.png.
     */
    private static String buildIconPath(boolean recording, boolean throttling, int iconSize, boolean tryWindows) {
        String sizeText = "";
        if (iconSize != 0) {
            sizeText = "" + iconSize;
        }
        String name2 = "";
        if (tryWindows) {
            if (Win32Libraries.isCharlesLibLoaded()) {
                name2 = "win";
            }
        }

        if (recording) {
            if (throttling) {
                return "/icons/menubar" + name2 + sizeText + "/recording_throttling.png";
            } else {
                return "/icons/menubar" + name2 + sizeText + "/recording.png";
            }
        } else {
            if (throttling) {
                return "/icons/menubar" + name2 + sizeText + "/recording_off_throttling.png";
            } else {
                return "/icons/menubar" + name2 + sizeText + "/recording_off.png";
            }
        }
    }

    /**
     * Does nothing if no icon is installed. The frame passed here must be the one given to
     * install, because the stored listeners are removed from it.
     */
    public static void uninstall(CharlesFrame frame) {
        if (trayState != null) {
            SystemTray.getSystemTray().remove(trayState.icon);
            frame.removeWindowListener(trayState.windowListener);
            frame.removeComponentListener(trayState.componentListener);
            // registration is null whenever macOS was unavailable at install time, and this check
            // matches that condition.
            if (MacOSManager.isMacOSAvailable()) {
                MacOSManager.getInstance().removeListener(trayState.registration);
            }

            trayState = null;
        }
    }

    public static boolean isInstalled() {
        return trayState != null;
    }

    public static void showErrorMessage(String title, String message) {
        showMessage(title, message, TrayIcon.MessageType.ERROR);
    }

    public static void showWarningMessage(String title, String message) {
        showMessage(title, message, TrayIcon.MessageType.WARNING);
    }

    public static void showNotification(String title, String message) {
        showMessage(title, message, TrayIcon.MessageType.INFO);
    }

    /**
     * Messages are silently dropped when no icon is installed, and on macOS in every case.
     */
    private static void showMessage(String title, String message, TrayIcon.MessageType messageType) {
        if (trayState != null && !MacOSManager.isMacOSAvailable()) {
            trayState.icon.displayMessage(title, message, messageType);
        }
    }
}

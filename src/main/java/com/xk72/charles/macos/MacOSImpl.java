/*
 * Implements the macOS integration. It points system proxy settings at the given HTTP and HTTPS
 * ports through MacOSNative futures, adds full-screen support to windows, and registers handlers
 * for application hide events. Enabling first checks the native proxy helper and offers to install
 * it when it is absent. It then snapshots the current settings once and applies the proxy with
 * bypass entries. Disabling restores that snapshot. Full-screen features are reached by
 * reflection, and their failures are logged instead of thrown.
 */
package com.xk72.charles.macos;

import com.renleto.CharlesContext;
import com.xk72.charles.config.StartupConfiguration;

import java.awt.Desktop;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Base integration; its proxy state is changed only by enable and disable.
 */
public class MacOSImpl implements MacOSIntegration {
    private static final Logger LOGGER = Logger.getLogger("com.xk72.charles.macos.MacOSImpl");

    /**
     * Settings text captured by saveProxies before the first successful enable. It is null until
     * then and never cleared in this class, so it keeps the state that disable restores.
     */
    private String savedProxies;
    /**
     * Backing value for isEnabled. It is written only through setProxyEnabled, so each write is
     * broadcast to listeners.
     */
    private boolean proxyEnabled;

    /**
     * Events report MacOSImpl.class as their source, not this instance. Listeners added through
     * either addListener or addPropertyChangeListener are notified by setProxyEnabled.
     */
    private final PropertyChangeSupport changeSupport = new PropertyChangeSupport(MacOSImpl.class);

    public MacOSImpl() {
    }

    @Override
    public synchronized void addListener(PropertyChangeListener listener) {
        changeSupport.addPropertyChangeListener(listener);
    }

    @Override
    public synchronized void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
        changeSupport.addPropertyChangeListener(propertyName, listener);
    }

    @Override
    public boolean isEnabled() {
        return proxyEnabled;
    }
    
    private void setProxyEnabled(boolean proxyEnabled) {
        this.proxyEnabled = proxyEnabled;
        // The old value is passed as the negation of the new one, so the two always differ.
        // Listeners are therefore notified on every call, even when the flag already held that
        // value.
        changeSupport.firePropertyChange("proxyEnabled", !proxyEnabled, proxyEnabled);
    }

    @Override
    public boolean isMacOS() {
        // Case-insensitive substring test on os.name. For example, "Mac OS X" lowercases to "mac
        // os x", which contains "mac".
        return System.getProperty("os.name").toLowerCase().indexOf("mac") != -1;
    }

    @Override
    public AppEventRegistration addListener(AppEventHandler handler) {
        // The adapter is kept inside the registration, so the exact listener instance added here
        // can later be removed.
        final AppEventRegistration registration = new AppEventRegistration(new AppHiddenAdapter(this, handler));
        Desktop.getDesktop().addAppEventListener(registration.getListener());
        return registration;
    }

    @Override
    public void removeListener(AppEventRegistration registration) {
        // Removal needs the registration returned by addListener, because it carries the identical
        // listener object.
        Desktop.getDesktop().removeAppEventListener(registration.getListener());
    }

    /**
     * Waits at most five seconds for the native availability check. A TRUE result means ready.
     * FALSE, null or a timeout leads to the install prompt, and its answer is returned. An
     * execution failure or an interrupt returns false without prompting.
     */
    private boolean testProxyHelper() {
        try {
            final Boolean avail = (Boolean) MacOSNative.isProxyHelperAvailable().get(5, TimeUnit.SECONDS);
            if (Boolean.TRUE.equals(avail)) {
                return true;
            } else {
                return promptProxyHelperSetup();
            }
        } catch (ExecutionException | InterruptedException e) {
            LOGGER.log(Level.SEVERE, "macOS testProxyHelper failed", e);
            return false;
        } catch (TimeoutException e) {
            LOGGER.info("Timed out testing if the proxy helper is available");
            return promptProxyHelperSetup();
        }
    }

    /**
     * Asks whether to install the proxy helper. On acceptance it installs the helper and returns
     * true, or shows the installer exception's message and returns false. On refusal, if proxy
     * configuration at startup is turned on, it turns that off, tells the user and saves the
     * configuration, then returns false.
     */
    private boolean promptProxyHelperSetup() {
        // Only a result equal to JOptionPane.YES_OPTION counts as acceptance. Any other result
        // takes the refusal branch.
        if (CharlesContext.getInstance().options("Automatic macOS Proxy Configuration",
                "Charles can automatically configure your Network Settings for use with Charles. This " +
                        "requires that you grant privileges to the Charles Proxy Settings application. You only need to " +
                        "do this once. Would you like to do this now?",
                "Allow automatic macOS proxy configuration",
                0,
                new String[] { "Grant Privileges", "Not Yet" },
                "Grant Privileges") == JOptionPane.YES_OPTION) {
            try {
                LOGGER.info("Installing macOS Proxy Helper");
                MacOSNative.installProxyHelper();
                LOGGER.info("Installed macOS Proxy Helper");

                try {
                    // Pauses one second after installation before reporting success. An interrupt
                    // just ends the pause early.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                }

                return true;
            } catch (MacOSNative.MacOSProxyHelperException e) {
                CharlesContext.getInstance().error("Automatic macOS Proxy Configuration", e.getMessage());
                return false;
            }
        } else {
            if (CharlesContext.getInstance().getConfiguration().getProxyConfiguration().getMacOSXConfiguration().isEnableAtStartup()) {
                CharlesContext.getInstance().info("Automatic macOS Proxy Configuration",
                        "Automatic macOS proxy configuration has now been turned off. You can turn this back on in the Proxy Settings in the Proxy menu.");
                CharlesContext.getInstance().getConfiguration().getProxyConfiguration().getMacOSXConfiguration().setEnableAtStartup(false);
                CharlesContext.getInstance().saveConfig();
            }
            return false;
        }
    }

    /**
     * Joins entries with single spaces and no trailing space. For [a, b] the loop builds "a b ",
     * and the final substring drops the last character, giving "a b". Null or empty input yields
     * an empty string, and a null element appends as "null".
     */
    public static String joinWithSpaces(List<String> list) {
        if (list == null || list.isEmpty()) {
            return "";
        }
        final StringBuffer buffer = new StringBuffer();
        for (String str : list) {
            buffer.append(str);
            buffer.append(' ');
        }
        return buffer.substring(0, buffer.length() - 1);
    }

    @Override
    public void enable(final int httpPort, final int httpsPort, final List<String> bypassProxyForDomains) {
        // The helper must be available first. Without it the flag is reset to false and nothing
        // else is attempted.
        if (!testProxyHelper()) {
            LOGGER.log(Level.INFO, "macOS Proxy helper not available, so cannot enable macOS proxies");
            setProxyEnabled(false);
            return;
        }

        // Snapshots the current settings only when no snapshot exists. Repeated enables therefore
        // keep the first saved state rather than capturing the proxy settings applied here. A
        // failed snapshot aborts enabling.
        if (savedProxies == null) {
            if (!saveProxies()) {
                setProxyEnabled(false);
                return;
            }
        }

        try {
            // Blocks until the native call completes. The bypass list is the caller's domains plus
            // any entries from withBypassRules, joined with spaces; for example, [a.com, b.com]
            // with no extras becomes "a.com b.com".
            final Future<?> future = MacOSNative.enableProxies(httpPort, httpsPort, joinWithSpaces(withBypassRules(bypassProxyForDomains)));
            future.get();
            setProxyEnabled(true);
        } catch (ExecutionException | InterruptedException e) {
            // Failure keeps the existing snapshot and reports the flag as false.
            LOGGER.log(Level.WARNING, e.toString(), e);
            setProxyEnabled(false);
        }
    }
    
    /**
     * Copies the caller's list, treating null as empty, so the argument itself is not modified. It
     * then appends a fixed set of loopback host:port entries when the application check below
     * finds a matching bundle.
     */
    private List<String> withBypassRules(List<String> domains) {
        final List<String> newDomains = new ArrayList<String>();
        if (domains != null) {
            newDomains.addAll(domains);
        }
        if (isOnePasswordInstalled()) {
            LOGGER.info("Found 1Password, adding proxy bypass rules to avoid interfering with 1Password browser extensions");
            newDomains.add("127.0.0.1:6258");
            newDomains.add("127.0.0.1:6263");
            newDomains.add("127.0.0.1:10191");
            newDomains.add("127.0.0.1:14821");
            newDomains.add("127.0.0.1:24861");
            newDomains.add("127.0.0.1:25007");
            newDomains.add("127.0.0.1:38151");
            newDomains.add("127.0.0.1:46360");
            newDomains.add("127.0.0.1:49801");
            newDomains.add("127.0.0.1:55730");
            newDomains.add("127.0.0.1:59483");
        }
        return newDomains;
    }
    
    /**
     * Probes ten fixed bundle paths, five under /Applications and the same five under the user's
     * own Applications folder. It returns true at the first one that exists.
     */
    private boolean isOnePasswordInstalled() {
        // /Applications/1Password 7.app
        // /Applications/1Password 6.app
        // /Applications/1Password 5.app
        // /Applications/1Password 4.app
        // /Applications/1Password.app
        if (new File("/Applications/1Password 7.app").exists()) {
            return true;
        }
        if (new File("/Applications/1Password 6.app").exists()) {
            return true;
        }
        if (new File("/Applications/1Password 5.app").exists()) {
            return true;
        }
        if (new File("/Applications/1Password 4.app").exists()) {
            return true;
        }
        if (new File("/Applications/1Password.app").exists()) {
            return true;
        }
        // The second group repeats the same bundle names, resolved against the user.home property.
        if (new File(System.getProperty("user.home") + "/Applications/1Password 7.app").exists()) {
            return true;
        }
        if (new File(System.getProperty("user.home") + "/Applications/1Password 6.app").exists()) {
            return true;
        }
        if (new File(System.getProperty("user.home") + "/Applications/1Password 5.app").exists()) {
            return true;
        }
        if (new File(System.getProperty("user.home") + "/Applications/1Password 4.app").exists()) {
            return true;
        }
        if (new File(System.getProperty("user.home") + "/Applications/1Password.app").exists()) {
            return true;
        }
        return false;
    }

    /**
     * Blocks on the native dump and stores it as the snapshot. A null dump, or a failed or
     * interrupted call, leaves savedProxies unchanged and returns false.
     */
    private boolean saveProxies() {
        final String dump;
        try {
            dump = (String) MacOSNative.dumpProxies().get();
            if (dump != null) {
                savedProxies = dump;
                return true;
            } else {
                LOGGER.severe("Failed to save macOS proxies");
                return false;
            }
        } catch (ExecutionException | InterruptedException e) {
            LOGGER.log(Level.SEVERE, "macOS saveProxies failed", e);
            return false;
        }
    }

    @Override
    public void disable() {
        // Has no effect unless a snapshot exists and the proxy is currently marked enabled, so
        // calling it before enable or twice in a row does nothing.
        if (savedProxies != null && isEnabled()) {
            try {
                LOGGER.info("Restoring proxy settings");
                // Only a TRUE result clears the flag. FALSE, null or an exception leaves the proxy
                // marked enabled with the same snapshot, so a later disable tries the restore
                // again.
                if (Boolean.TRUE.equals(MacOSNative.restoreProxies(savedProxies).get())) {
                    setProxyEnabled(false);
                } else {
                    LOGGER.log(Level.WARNING, "Failed to restore macOS proxies");
                }
            } catch (ExecutionException | InterruptedException e) {
                LOGGER.log(Level.WARNING, e.toString(), e);
            }
        }
    }

    /**
     * Works through reflection on com.apple.eawt classes. Any Throwable, including a missing
     * class, is logged as a warning rather than passed to the caller.
     */
    @Override
    public void enableFullScreen(Window window, final StartupConfiguration startupConfiguration) {
        try {
            final Class<?> cls = Class.forName("com.apple.eawt.FullScreenUtilities");
            final Method setWindowCanFullScreen = cls.getMethod("setWindowCanFullScreen", Window.class, boolean.class);
            // The method is static, so the receiver argument is ignored. This call marks the
            // window as able to enter full screen.
            setWindowCanFullScreen.invoke(cls, window, true);
            final Class<?> lst = Class.forName("com.apple.eawt.FullScreenListener");
            // Dynamic proxy implementing the listener. It records entering and leaving full screen
            // in the startup configuration and returns null for every method it receives.
            final Object proxy = Proxy.newProxyInstance(lst.getClassLoader(), new Class[] { lst }, (proxy1, method, args) -> {
                switch (method.getName()) {
                    case "windowExitedFullScreen":
                        startupConfiguration.setFullscreen(false);
                        break;
                    case "windowEnteredFullScreen":
                        startupConfiguration.setFullscreen(true);
                        break;
                }
                return null;
            });
            final Method addFullScreenListenerTo = cls.getMethod("addFullScreenListenerTo", Window.class, lst);
            addFullScreenListenerTo.invoke(cls, window, proxy);
            // When the saved configuration says the window was full screen, the switch is queued
            // on the Swing event thread through EnterFullScreenTask rather than done here.
            if (startupConfiguration.isFullscreen()) {
                SwingUtilities.invokeLater(new EnterFullScreenTask(this, window));
            }
        } catch (Throwable e) {
            LOGGER.log(Level.WARNING, "Failed to enable fullscreen mode", e);
        }
    }

    @Override
    public Action createFullScreenAction(Window window) {
        // Each invocation toggles the window captured when the action was created.
        return new AbstractAction("Toggle Full Screen") {
            @Override
            public void actionPerformed(ActionEvent e) {
                toggleFullScreen(window);
            }
        };
    }

    /**
     * Gets the application object from the static getApplication method, finds
     * requestToggleFullScreen on its runtime class and calls it with the window. Failures are only
     * logged.
     */
    void toggleFullScreen(Window in) {
        try {
            final Class<?> cls = Class.forName("com.apple.eawt.Application");
            final Method getApplication = cls.getMethod("getApplication");
            final Object app = getApplication.invoke(null);
            final Method requestToggleFullScreen = app.getClass().getMethod("requestToggleFullScreen", Window.class);
            requestToggleFullScreen.invoke(app, in);
        } catch (Throwable e) {
            LOGGER.log(Level.WARNING, "Failed to toggle fullscreen mode", e);
        }
    }
}

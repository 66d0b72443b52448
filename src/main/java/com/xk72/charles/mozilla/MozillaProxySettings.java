/*
 * Turns on proxying through a Firefox extension by writing the proxy ports and enabled extension
 * IDs into a port file in each profile that has the extension installed, and turns it off by
 * deleting those files. Profiles come from a configured path or from the platform's default
 * Firefox directory, found through profiles.ini or a directory scan, and are then narrowed to
 * those holding the extension folder or .xpi. The static enabled flag and change support are
 * shared with MozillaProxyMonitor, which turns the setting off once every port file is gone; the
 * monitor is started only after a successful enable.
 */
package com.xk72.charles.mozilla;

import com.renleto.CharlesContext;
import com.xk72.charles.config.ProxyConfiguration;
import com.xk72.charles.nativesupport.OperatingSystem;
import com.xk72.charles.nativesupport.NativeUtils;
import com.xk72.util.BrowserLauncher;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MozillaProxySettings {

    private static final Logger LOGGER = Logger.getLogger(MozillaProxySettings.class.getName());

    private static final String FIREFOX_URL = "https://www.vendor.example/firefox";

    /**
     * Written here and by MozillaProxyMonitor, and each change is announced as an "enabled"
     * property change.
     */
    static boolean enabled = false;

    /**
     * Listeners are registered through addListener, and events carry the class object as their
     * source.
     */
    static PropertyChangeSupport changeSupport = new PropertyChangeSupport(MozillaProxySettings.class);

    /**
     * Set by startMonitor and cleared by stopMonitor, both under the class lock, so a non-null
     * value means a monitor thread has been started and has not yet exited.
     */
    private static MozillaProxyMonitor monitor;

    private static final String FIREFOX_EXTENSION_ID = "{3e9a3920-1b27-11da-8cd6-0800200c9a66}";

    /**
     * Returns without any event when no Firefox directory or no profile with the extension exists.
     * Otherwise it writes each port file; for example, port 8888, sslPort 8889 and ids [a, b] give
     * the lines "8888 8889" and "a,b".
     */
    public static void enable(final int port, final int sslPort, final List<String> enableExtensionIds, final boolean useSystemProxyForProxyExtension) {
        if (!isSupported() || !hasInstalledProfiles()) {
            return;
        }

        try {
            final File[] files = getExtensionFiles();
            // getExtensionFiles returns null when no profile qualifies, and throwing here sends
            // that case down the same logging and disabled-event path as a write failure.
            if (files == null) {
                throw new IOException("Cannot find installed Firefox extension");
            }

            for (final File f : files) {
                // FileWriter truncates an existing file, so enabling again replaces the ports
                // written before.
                final PrintWriter writer = new PrintWriter(new FileWriter(f));
                try {
                    writer.println("" + port + " " + sslPort);
                    writer.println(joinExtensionIds(enableExtensionIds));
                } finally {
                    writer.close();
                }
            }
            // The flag is set only after every file has been written; if a write fails partway,
            // the files already written stay in place and the flag ends up false.
            enabled = true;
            changeSupport.firePropertyChange("enabled", false, true);

            // Started only after the flag is set, because the monitor checks the files only while
            // isEnabled is true.
            startMonitor();

        } catch (IOException ex) {
            LOGGER.log(Level.WARNING, "MozillaProxySettings failed: " + ex, ex);
            enabled = false;
            // The event names true as the old value, so it fires even when the flag was already
            // false.
            changeSupport.firePropertyChange("enabled", true, false);
        }
    }

    /**
     * Synchronized so that concurrent enables create at most one monitor thread.
     */
    private synchronized static void startMonitor() {
        if (monitor == null) {
            monitor = new MozillaProxyMonitor();
            monitor.start();
        }
    }

    public synchronized static void stopMonitor() {
        // Only clears the reference and does not interrupt the thread; the monitor calls this
        // itself as it exits.
        monitor = null;
    }

    private static String joinExtensionIds(final List<String> enableExtensionIds) {
        if (enableExtensionIds == null || enableExtensionIds.isEmpty()) {
            return "";
        } else {
            StringBuffer b = new StringBuffer();
            for (String id : enableExtensionIds) {
                b.append(id);
                b.append(',');
            }
            // Drops the trailing comma; for example, [x, y] builds "x,y," and returns "x,y", while
            // a null or empty list gives an empty second line.
            return b.substring(0, b.length() - 1);
        }
    }

    public static void disable() {
        // When not enabled, no files are touched and no event fires; delete results are ignored,
        // and the flag is cleared regardless.
        if (enabled) {
            final File[] files = getExtensionFiles();
            if (files != null) {
                for (File f : files) {
                    f.delete();
                }
            }
            enabled = false;
            changeSupport.firePropertyChange("enabled", true, false);
        }
    }

    /**
     * Maps each qualifying profile to its port file inside that profile, and returns null rather
     * than an empty array when no profile has the extension.
     */
    static File[] getExtensionFiles() {
        final File[] dirs = getProfileDirs();
        if (dirs != null) {
            final File[] res = new File[dirs.length];
            for (int i = 0; i < dirs.length; i++) {
                res[i] = new File(dirs[i], "charles_port");
            }
            return res;
        }
        return null;
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public synchronized static void addListener(final PropertyChangeListener listener) {
        changeSupport.addPropertyChangeListener(listener);
    }

    public synchronized static void addListener(String propertyName, final PropertyChangeListener listener) {
        changeSupport.addPropertyChangeListener(propertyName, listener);
    }

    /**
     * Supported whenever a profile path is configured, even one that does not exist, or when a
     * default Firefox directory is found.
     */
    public static boolean isSupported() {
        final ProxyConfiguration proxyConfig = CharlesContext.getInstance().getConfiguration().getProxyConfiguration();
        if (proxyConfig.getFirefoxProfilePath() != null) {
            return true;
        }
        return findFirefoxDirectory() != null;
    }


    public static boolean hasInstalledProfiles() {
        return getProfileDirs() != null;
    }

    /**
     * Checks a chosen directory without requiring the extension: it only has to be, or directly
     * contain, a profile directory.
     */
    public static boolean containsProfiles(final File dir) {
        return getProfilesIn(dir) != null;
    }

    /**
     * Keeps only the candidates that have the extension installed, and returns an empty result as
     * null so that callers test a single case.
     */
    private static File[] getProfileDirs() {
        final File[] candidates = getCandidateProfiles();
        if (candidates == null) {
            return null;
        }
        List<File> firefoxDirs = new ArrayList<File>(candidates.length);
        for (final File f : candidates) {
            if (hasExtension(f)) {
                firefoxDirs.add(f);
            }
        }
        if (firefoxDirs.isEmpty()) {
            return null;
        }
        return firefoxDirs.toArray(new File[firefoxDirs.size()]);
    }

    private static File[] getCandidateProfiles() {
        final ProxyConfiguration proxyConfig = CharlesContext.getInstance().getConfiguration().getProxyConfiguration();
        // A configured path replaces the default directory search entirely.
        if (proxyConfig.getFirefoxProfilePath() != null) {
            return getProfilesIn(new File(proxyConfig.getFirefoxProfilePath()));
        } else {
            return findDefaultProfiles();
        }
    }

    private static File[] findDefaultProfiles() {
        final File dir = findFirefoxDirectory();
        if (dir == null) {
            return null;
        }
        final File profileIni = new File(dir, "profiles.ini");
        // profiles.ini is preferred; without it, profiles are scanned in the Profiles subfolder if
        // that exists, and otherwise directly in the Firefox directory.
        if (profileIni.exists() && profileIni.canRead()) {
            return readProfilesIni(dir, profileIni);
        } else {
            final File profilesDir = new File(dir, "Profiles");
            File[] profiles;
            if (profilesDir.exists()) {
                profiles = profilesDir.listFiles(new ProfileDirectoryFilter());
            } else {
                profiles = dir.listFiles(new ProfileDirectoryFilter());
            }
            if (profiles != null && profiles.length > 0) {
                return profiles;
            }
            return null;
        }
    }

    /**
     * The path may be a profile itself or a folder of profiles; for example, a folder with two
     * profile subfolders returns both of them.
     */
    private static File[] getProfilesIn(final File file) {
        if (!file.exists()) {
            return null;
        }
        final File[] profiles;
        if (isProfileDirectory(file)) {
            profiles = new File[] { file };
        } else {
            profiles = file.listFiles(new ProfileDirectoryFilter());
        }
        if (profiles != null && profiles.length > 0) {
            return profiles;
        }
        return null;
    }

    /**
     * Reads key=value lines in file order, and an IsRelative line affects every Path line after
     * it. Section headers are not tracked, so an IsRelative value carries into later sections
     * until the next IsRelative line.
     */
    private static File[] readProfilesIni(final File baseDir, final File profileIni) {
        try {
            final BufferedReader reader = new BufferedReader(new FileReader(profileIni));
            try {
                boolean isRelative = false;
                final List<File> profiles = new ArrayList<File>();
                String line = reader.readLine();
                while (line != null) {
                    // Splits on the first '=', so a value may itself contain '='; keys are matched
                    // case-sensitively and must have no surrounding spaces.
                    int pos = line.indexOf("=");
                    if (pos != -1) {
                        String key = line.substring(0, pos);
                        String value = line.substring(pos + 1);
                        if (key.equals("IsRelative")) {
                            isRelative = value.equals("1");
                        } else if (key.equals("Path")) {
                            File f;
                            if (isRelative) {
                                f = new File(baseDir, value);
                            } else {
                                f = new File(value);
                            }
                            // Paths that are not existing profile directories are skipped without
                            // logging.
                            if (isProfileDirectory(f)) {
                                profiles.add(f);
                            }
                        }
                    }
                    line = reader.readLine();
                }
                if (profiles.isEmpty()) {
                    return null;
                } else {
                    final File[] res = new File[profiles.size()];
                    profiles.toArray(res);
                    return res;
                }
            } finally {
                reader.close();
            }
        } catch (IOException ex) {
            // A read error is logged and treated the same as finding no profiles.
            LOGGER.log(Level.WARNING, ex.toString(), ex);
            return null;
        }
    }

    /**
     * Tries the Windows APPDATA location first, then two macOS locations, then the Unix
     * dot-directory, and returns the first that exists; on Windows the later paths are still tried
     * when the first is missing.
     */
    private static File findFirefoxDirectory() {
        if (OperatingSystem.isWindows()) {
            // Windows
            String appData = null;
            try {
                // If System.getenv throws, the native lookup is used instead, and when both give
                // null the path is built from user.home.
                appData = System.getenv("APPDATA");
            } catch (Throwable t) {
                appData = NativeUtils.getEnvironmentVariable("APPDATA");
            }
            if (appData == null) {
                appData = System.getProperty("user.home") + "\\Application Data";
            }
            final File file = new File(appData + "\\Mozilla\\Firefox");
            if (file.exists()) {
                return file;
            }
        }
        {
            // Mac
            final File file = new File(System.getProperty("user.home") + "/Library/Application Support/Firefox");
            if (file.exists()) {
                return file;
            }
        }
        {
            // Mac
            final File file = new File(System.getProperty("user.home") + "/Library/Mozilla/Firefox");
            if (file.exists()) {
                return file;
            }
        }
        {
            // Linux and other Unix systems
            final File file = new File(System.getProperty("user.home") + "/.mozilla/firefox");
            if (file.exists()) {
                return file;
            }
        }
        return null;
    }

    /**
     * The extension counts as installed either as an unpacked folder named by its ID or as an .xpi
     * file with that name.
     */
    private static boolean hasExtension(final File dir) {
        if (!dir.exists() || !dir.isDirectory()) {
            return false;
        }
        final File extensionsDir = new File(dir, "extensions");
        if (!extensionsDir.exists() || !extensionsDir.isDirectory()) {
            return false;
        }
        final File extensionDir = new File(extensionsDir, FIREFOX_EXTENSION_ID);
        if (extensionDir.exists() && extensionDir.isDirectory()) {
            return true;
        }
        final File extensionXpi = new File(extensionsDir, FIREFOX_EXTENSION_ID + ".xpi");
        return (extensionXpi.exists());
    }

    /**
     * A profile is recognised by an extensions folder or an extensions.ini file; this test is
     * shared with ProfileDirectoryFilter and readProfilesIni.
     */
    static boolean isProfileDirectory(final File dir) {
        if (!dir.exists() || !dir.isDirectory()) {
            return false;
        }
        final File extensionsDir = new File(dir, "extensions");
        if (extensionsDir.exists() && extensionsDir.isDirectory()) {
            return true;
        }
        return (new File(dir, "extensions.ini").exists());
    }

    public static void openInstallPage() {
        BrowserLauncher.open(FIREFOX_URL);
    }
}

/*
 * Locates, loads and saves the application's configuration and named profiles on disk, all through
 * static methods. A data directory is resolved once and cached, and the profiles directory beneath
 * it is fixed during class initialization, so the first use of the class triggers that lookup and
 * the writability check. Loading tries the platform's candidate config files, then a
 * working-directory file, then legacy properties, and backs up a config it found. Profiles are
 * stored as encoded file names with a fixed suffix, and the default profile cannot be deleted or
 * renamed.
 */
package com.renleto;

import com.xk72.charles.config.CharlesConfiguration;
import com.xk72.charles.config.ConfigurationImportExport;
import com.xk72.charles.config.ConfigurationImportExport.CharlesExport;
import com.xk72.charles.lib.DomainListCodec;
import com.xk72.charles.macos.MacOSManager;
import com.xk72.charles.nativesupport.NativeUtils;
import com.xk72.charles.nativesupport.OperatingSystem;
import com.xk72.util.StreamUtils;
import com.xk72.util.XmlUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ConfigurationManager {

    private static final Logger logger = Logger.getLogger("com.xk72.charles.ConfigurationManager");
    /**
     * Paths beginning with "~" are resolved against the user.home property by expandHomePath; the
     * Windows entries are suffixes appended to an environment variable value.
     */
    private static final String unixUserConfigPath = "~/.charles.config";
    private static final String windowsConfigPath = "\\Charles\\charles.config";
    private static final String macUserConfigPath = "~/Library/Preferences/com.xk72.charles.config";
    private static final String macSystemConfigPath = "/Library/Preferences/com.xk72.charles.config";

    private static final String unixUserDataDir = "~/.charles";
    private static final String windowsDataSubdir = "\\Charles\\data";
    private static final String macUserSupportDir = "~/Library/Application Support/Charles/";
    private static final String macSystemSupportDir = "/Library/Application Support/Charles/";

    /**
     * Must stay in step with the suffix ProfileFileFilter checks, because getProfiles uses that
     * filter to find the files profileFile creates.
     */
    private static final String profileFileSuffix = ".cfg.xml";
    public static final String DEFAULT_PROFILE = "default";
    /**
     * Evaluated during class initialization, so merely loading the class resolves, caches and
     * checks the data directory.
     */
    private static final File profilesDir = new File(new File(getUserDirectory()), "profiles");

    /**
     * No initializer on purpose. The profilesDir initializer above already filled this in via
     * getUserDirectory(), and an explicit "= null" would reset it afterwards.
     */
    private static String cachedDataDir;

    /**
     * Strips the eight-character suffix and decodes the rest, e.g. "work.cfg.xml" gives "work";
     * the name must end with the suffix, which getProfiles guarantees through ProfileFileFilter.
     */
    private static String profileName(File file) {
        return DomainListCodec.percentDecode(file.getName().substring(0, file.getName().length() - profileFileSuffix.length()));
    }

    /**
     * A null name maps to the default profile's file; any other name is encoded before the suffix
     * is appended.
     */
    private static File profileFile(String profileName) {
        if (profileName == null) {
            return new File(profilesDir, DEFAULT_PROFILE + profileFileSuffix);
        } else {
            return new File(profilesDir, DomainListCodec.encode(profileName, false) + profileFileSuffix);
        }
    }

    /**
     * Resolution and the writability warning happen only on the first call; later calls return the
     * cached path, even if the directory was reported as unwritable.
     */
    public static String getUserDirectory() {
        if (cachedDataDir == null) {
            cachedDataDir = resolveDataDirectory();
            checkDataDirectoryWritable(cachedDataDir);
        }
        return cachedDataDir;
    }

    /**
     * Reports the problem to the user but does not stop startup; the path is still used.
     */
    private static void checkDataDirectoryWritable(String path) {
        if (!StreamUtils.isWritableDir(new File(path))) {
            CharlesContext.getInstance().error(
                    "Error Accessing Application Data",
                    "Unable to write to " + path + "\n\nCheck that Charles has write permissions to this directory.  Various features in Charles such as Profile management and SSL Proxying will not work correctly."
            );
        }
    }

    /**
     * Priority is the charles.data property, then APPDATA plus the data subfolder on Windows, then
     * the user Application Support folder on macOS, then ~/.charles; Windows without APPDATA falls
     * through to ~/.charles.
     */
    private static String resolveDataDirectory() {
        if (System.getProperty("charles.data") != null) {
            return expandHomePath(System.getProperty("charles.data"));
        } else if (OperatingSystem.isWindows()) {
            String appDataPath = getEnvironmentVariable("APPDATA");
            if (appDataPath != null) {
                return appDataPath + windowsDataSubdir;
            }
        } else if (MacOSManager.isMacOSAvailable()) {
            return expandHomePath(macUserSupportDir);
        }

        return expandHomePath(unixUserDataDir);
    }

    /**
     * If System.getenv throws, for example a SecurityException, the value is read through the
     * native helper instead.
     */
    private static String getEnvironmentVariable(String name) {
        try {
            return System.getenv(name);
        } catch (Throwable ignored) {
            return NativeUtils.getEnvironmentVariable(name);
        }
    }

    /**
     * Tries ALLUSERSAPPDATA before ALLUSERSPROFILE on Windows; returns null on Windows when
     * neither is set and on any platform not matched here.
     */
    public static String getApplicationDirectory() {
        if (OperatingSystem.isWindows()) {
            String appDataPath = getEnvironmentVariable("ALLUSERSAPPDATA");
            if (appDataPath == null) {
                appDataPath = getEnvironmentVariable("ALLUSERSPROFILE");
            }
            if (appDataPath != null) {
                return appDataPath + windowsDataSubdir;
            }
        } else if (OperatingSystem.isLinux()) {
            return "/etc/charles";
        } else if (MacOSManager.isMacOSAvailable()) {
            return macSystemSupportDir;
        }

        return null;
    }

    /**
     * Always writes to the first candidate path, not to whichever file was loaded, so a macOS
     * setup loaded from the system file is saved to the user file.
     */
    static void saveConfiguration(CharlesConfiguration model) throws IOException {
        File file = new File(findConfigFile(false));
        if (logger.isLoggable(Level.FINE)) {
            logger.fine("SAVE CONFIG: " + file.getAbsolutePath());
        }
        try {
            // Failures are logged and rethrown so the caller still sees the IOException.
            StreamUtils.writeAtomically(file, new ConfigurationWriter(model));
        } catch (Exception e) {
            logger.log(Level.WARNING, "Failed to save Charles configuration: " + e, e);
            throw e;
        }
    }

    static void saveProfile(final CharlesConfiguration model, String profileName, boolean overwrite) throws IOException {
        File profileFile = profileFile(profileName);
        // The existence check runs before any write, so a refused save leaves the existing profile
        // file untouched.
        if (!overwrite && profileFile.exists()) {
            throw new IOException("Not permitted to overwrite existing profile " + profileName);
        }
        try {
            StreamUtils.writeAtomically(profileFile(profileName), new ProfileWriter(model));
        } catch (Exception e) {
            logger.log(Level.WARNING, "Failed to save Charles profile - " + profileName + ": " + e, e);
            throw e;
        }
    }

    /**
     * Fills every registered export item, then clears the startup, user interface and gist
     * sections so they are excluded from the export.
     */
    static CharlesExport createExport(CharlesConfiguration model) {
        CharlesExport charlesExport = new CharlesExport();
        ConfigurationImportExport.populateExport(model, charlesExport, Arrays.asList(ConfigurationImportExport.getInstance().getExportItems()));
        charlesExport.setStartupConfiguration(null);
        charlesExport.setUserInterfaceConfiguration(null);
        charlesExport.setGistIntegrationConfiguration(null);
        return charlesExport;
    }

    static CharlesConfiguration loadConfiguration() {
        // Returns the first candidate that exists, or the first candidate when none does.
        String configFile = findConfigFile(true);
        if (logger.isLoggable(Level.FINE)) {
            logger.fine("LOAD CONFIG: " + new File(configFile).getAbsolutePath());
        }

        CharlesConfiguration configuration = loadConfigurationFile(new File(configFile));
        // A backup is made only when the main config file loaded successfully.
        if (configuration != null) {
            backupConfigFile(new File(configFile));
        }
        if (configuration == null) {
            // Fallback is relative to the process working directory.
            configuration = loadConfigurationFile(new File("charles.config"));
        }
        if (configuration == null) {
            configuration = new CharlesConfiguration();
            String propertiesFileName = System.getProperty("charles.properties");
            if (propertiesFileName == null) {
                propertiesFileName = "charles.properties";
            }
            Properties properties = new Properties();
            // The charles.properties property overrides the file name; a missing file is silently
            // ignored, while other read errors are logged and the empty configuration is kept.
            try (FileInputStream in = new FileInputStream(propertiesFileName)) {
                properties.load(in);
                configuration.loadLegacyProperties(properties);
            } catch (FileNotFoundException e) {
            } catch (IOException e) {
                logger.log(Level.WARNING, "Error loading old charles.properties file", e);
            }
        }

        // Runs on every path, whether the configuration came from XML, legacy properties or a
        // fresh instance.
        configuration.init();

        return configuration;
    }

    private static String findConfigFile(boolean mustAlreadyExist) {
        List<String> candidates = getConfigFileCandidates();
        if (mustAlreadyExist) {
            for (String path : candidates) {
                if (new File(path).exists()) {
                    return path;
                }
            }
            // The candidate list is never empty, because either the charles.config property adds
            // one entry or ~/.charles.config is always appended.
            return candidates.get(0);
        } else {
            return candidates.get(0);
        }
    }

    private static List<String> getConfigFileCandidates() {
        List<String> list = new ArrayList<String>();
        // An explicit property short-circuits platform lookup and yields a single-entry list.
        if (System.getProperty("charles.config") != null) {
            list.add(expandHomePath(System.getProperty("charles.config")));
            return list;
        }

        if (OperatingSystem.isWindows()) {
            String appDataPath = getEnvironmentVariable("APPDATA");
            if (appDataPath != null) {
                list.add(appDataPath + windowsConfigPath);
            }
        } else if (MacOSManager.isMacOSAvailable()) {
            // On macOS the order is user file, system file, then ~/.charles.config; other
            // non-Windows systems get only ~/.charles.config.
            list.add(expandHomePath(macUserConfigPath));
            list.add(expandHomePath(macSystemConfigPath));
        }

        list.add(expandHomePath(unixUserConfigPath));
        return list;
    }

    private static String expandHomePath(String path) {
        // Only the leading "~" is replaced, e.g. "~/.charles" with user.home "/home/a" becomes
        // "/home/a/.charles".
        if (path.startsWith("~")) {
            return System.getProperty("user.home") + path.substring(1);
        } else {
            return path;
        }
    }

    /**
     * Returns null both when the file is missing and when parsing or the cast fails; only the
     * latter is logged.
     */
    private static CharlesConfiguration loadConfigurationFile(File file) {
        try {
            return (CharlesConfiguration) XmlUtils.readFile(file);
        } catch (FileNotFoundException e) {
            return null;
        } catch (Exception e) {
            logger.log(Level.WARNING, "Error loading charles XML configuration", e);
        }
        return null;
    }

    private static void backupConfigFile(File file) {
        File backupDir = new File(getUserDirectory(), "backup");
        File backupFile = new File(backupDir, "charles-" + CharlesContext.getInstance().getVersionName() + "-backup.config");
        // One backup per version name; an existing backup is never overwritten, so it holds the
        // config as first loaded under that version.
        if (!backupFile.exists()) {
            backupFile.getParentFile().mkdirs();
            try {
                // Copy failures are logged and swallowed so loading continues.
                StreamUtils.copyAndClose(new FileInputStream(file), new FileOutputStream(backupFile));
            } catch (IOException e) {
                logger.log(Level.WARNING, "Failed to backup config file: " + e, e);
            }
        }
    }

    static void loadProfile(String profileName, CharlesConfiguration destination) throws FileNotFoundException {
        File profileFile = profileFile(profileName);
        // Imports into the caller's configuration rather than returning a new one.
        if (profileFile.isFile()) {
            ConfigurationImportExport.getInstance().importFile(profileFile, destination);
        } else {
            throw new FileNotFoundException("Unable to find profile file: " + profileFile.getAbsolutePath());
        }
    }

    static void deleteProfile(String profileName) throws IOException {
        if (profileName == null || DEFAULT_PROFILE.equals(profileName)) {
            throw new IOException("Cannot delete the default profile");
        } else if (!profileFile(profileName).delete()) {
            throw new IOException("Failed to delete " + profileName);
        }
    }

    static void renameProfile(String fromProfileName, String toProfileName) throws IOException {
        // Both names are checked so the default profile is neither a source nor a target.
        if (fromProfileName == null || DEFAULT_PROFILE.equals(fromProfileName)) {
            throw new IOException("Cannot rename the default profile");
        } else if (toProfileName == null || DEFAULT_PROFILE.equals(toProfileName)) {
            throw new IOException("Cannot rename the default profile");
        }
        File targetFile = profileFile(toProfileName);
        // Checked before renaming so an existing profile is never replaced.
        if (targetFile.exists()) {
            throw new IOException("Failed to rename " + fromProfileName + " as a profile with name " + toProfileName + " already exists.");
        } else if (!profileFile(fromProfileName).renameTo(targetFile)) {
            throw new IOException("Failed to rename " + fromProfileName);
        }
    }

    static List<String> getProfiles() {
        // A missing profiles directory gives only the default entry.
        File[] files = profilesDir.isDirectory() ? profilesDir.listFiles(new ProfileFileFilter()) : new File[0];
        List<String> profileNames = new ArrayList<String>();
        // The default is listed first even with no file, and the filter excludes its file so it
        // appears once; the remaining order follows listFiles.
        profileNames.add(DEFAULT_PROFILE);
        for (File file : files) {
            profileNames.add(profileName(file));
        }
        return profileNames;
    }

}

/*
 * Copies whole configuration sections between the live CharlesConfiguration and a CharlesExport,
 * which is read from and written to XML files. getAllOptions builds a fresh list of Option
 * objects: one per fixed section, plus one for each tool that has a configuration class. Each
 * option can get and set its section on both the configuration and the export. Export copies the
 * configuration's values into the export. Import goes the other way and calls init with the target
 * configuration on each value before storing it. readExport also accepts a file holding a single
 * section, wrapping it in a new export through the first option that accepts it.
 */
package com.xk72.charles.config;

import com.renleto.CharlesContext;
import com.xk72.charles.tools.lib.CharlesTool;
import com.xk72.util.XmlUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Moves sections of the configuration to and from a settings file (a CharlesExport saved as XML),
 * one option per section or tool. Profiles are saved the same way.
 */
public class ConfigurationImportExport {

    private static final Logger LOG = Logger.getLogger("com.xk72.charles.config.ConfigurationImportExport");

    /**
     * Created lazily by getInstance. The object keeps no state of its own, so every caller shares
     * the same stateless helper.
     */
    private static ConfigurationImportExport instance;

    /**
     * Synchronized, so two threads making the first call at the same moment still end up with a
     * single instance.
     */
    public static synchronized ConfigurationImportExport getInstance() {
        if (instance == null) {
            instance = new ConfigurationImportExport();
        }
        return instance;
    }

    /**
     * In the order the import and export dialog shows them: the proxy sections, the tools, then
     * the preferences.
     */
    public List<Option<?>> getAllOptions() {
        // A new list with new option objects on every call. Tool options follow whatever
        // CharlesContext returns at that moment, so two calls can differ.
        List<Option<?>> options = new ArrayList<Option<?>>();
        options.add(new ProxyOption(this, "Proxy Settings", ProxyConfiguration.class));
        options.add(new AccessControlOption(this, "Access Control Settings", AccessControlConfiguration.class));
        options.add(new ExternalProxyOption(this, "External Proxy Settings", ExternalProxyConfiguration.class));
        options.add(new ThrottlingOption(this, "Throttle Settings", ThrottlingConfiguration.class));
        options.add(new ClientSslCertificatesOption(this, "Client SSL Certificates", ClientSSLCertificatesConfiguration.class));
        addToolOptions(options, CharlesContext.getInstance().getProxyTools());
        addToolOptions(options, CharlesContext.getInstance().getUserTools());
        options.add(new RemoteControlOption(this, "Web Interface Settings", RemoteControlConfiguration.class));
        options.add(new UserInterfaceOption(this, "User Interface Settings", UserInterfaceConfiguration.class));
        options.add(new GistIntegrationOption(this, "Publish Gist Settings", GistIntegrationConfiguration.class));
        return options;
    }

    /**
     * Tools are listed once loaded; the null entries of the tool lists are separators.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void addToolOptions(List<Option<?>> options, List<CharlesTool> tools) {
        // A null tool list adds nothing instead of failing.
        if (tools == null) {
            return;
        }
        for (CharlesTool tool : tools) {
            // Skips null entries and tools without a configuration class, so only tools that have
            // a section to save get an option.
            if (tool != null && tool.getConfigurationClass() != null) {
                options.add(new ToolOption(tool.getName(), tool.getConfigurationClass()));
            }
        }
    }

    /**
     * What a profile holds.
     */
    public Option<?>[] getExportItems() {
        List<Option<?>> options = getAllOptions();
        // The array is sized to the list, so toArray fills it instead of allocating another.
        return options.toArray(new Option<?>[options.size()]);
    }

    /**
     * The options the export has a value for.
     */
    public List<Option<?>> getOptionsFor(CharlesExport charlesExport) {
        List<Option<?>> options = new ArrayList<Option<?>>();
        for (Option<?> option : getAllOptions()) {
            // An option is kept only when its get returns non-null for this export. Sections the
            // file lacks are therefore not offered for import.
            if (option.get(charlesExport) != null) {
                options.add(option);
            }
        }
        return options;
    }

    /**
     * For each listed option, overwrites the export's value with the configuration's. Sections not
     * listed keep whatever the export already held.
     */
    public static void populateExport(CharlesConfiguration configuration, CharlesExport charlesExport, List<Option<?>> options) {
        for (Option<?> option : options) {
            exportOption(option, configuration, charlesExport);
        }
    }

    /**
     * The type parameter captures the option's wildcard so that get's result can be passed back
     * into set. With Option<?> alone the compiler cannot match the two.
     */
    private static <T extends Configuration> void exportOption(Option<T> option, CharlesConfiguration configuration, CharlesExport charlesExport) {
        option.set(charlesExport, option.get(configuration));
    }

    /**
     * Options the export has no value for are left as they are.
     */
    public static void importOptions(CharlesExport charlesExport, CharlesConfiguration configuration, List<Option<?>> options) {
        for (Option<?> option : options) {
            importOption(option, charlesExport, configuration);
        }
    }

    /**
     * Captures the wildcard for the same reason as exportOption.
     */
    private static <T extends Configuration> void importOption(Option<T> option, CharlesExport charlesExport, CharlesConfiguration configuration) {
        T value = option.get(charlesExport);
        // A null value means the export lacks this section, so the configuration's current section
        // stays untouched.
        if (value != null) {
            // init runs before set, so the imported value already knows its target configuration
            // when it replaces the current section.
            value.init(configuration);
            option.set(configuration, value);
        }
    }

    /**
     * Imports everything the file holds.
     */
    public void importFile(File file, CharlesConfiguration configuration) {
        CharlesExport charlesExport = readExport(file);
        // readExport has already told the user about any failure, so a null result simply ends the
        // import.
        if (charlesExport != null) {
            // Passes only the options the file has values for, so every other section is kept.
            importOptions(charlesExport, configuration, getOptionsFor(charlesExport));
        }
    }

    /**
     * Reads a settings file. A file that holds a single section, rather than a whole export, is
     * put in the option that takes it. Null if the file cannot be read.
     */
    public CharlesExport readExport(File file) {
        Object read;
        try {
            // Any exception from reading or parsing is caught. It is logged with its stack trace,
            // shown to the user, and turned into a null result.
            read = XmlUtils.readFile(file);
        } catch (Exception e) {
            LOG.log(Level.WARNING, "Failed to read settings from " + file + ": " + e, e);
            CharlesContext.getInstance().error("Import Settings", "Failed to read settings from " + file.getName() + ": " + e.getMessage());
            return null;
        }

        // A full export is returned exactly as it was read.
        if (read instanceof CharlesExport) {
            return (CharlesExport) read;
        }

        CharlesExport charlesExport = new CharlesExport();
        // Options are tried in getAllOptions order, and the first to accept the object wins. For
        // options built on AbstractOption, acceptance is an isInstance test on their type. For
        // example, a file holding only a ThrottlingConfiguration yields an export with just the
        // throttle section set.
        for (Option<?> option : getAllOptions()) {
            // A null read matches no option, so it falls through to the error below.
            if (read != null && option.trySet(charlesExport, read)) {
                return charlesExport;
            }
        }
        // Reached when the object matches no option; the user is told and null is returned.
        CharlesContext.getInstance().error("Import Settings", file.getName() + " does not contain settings.");
        return null;
    }

    /**
     * False, after telling the user, if the file cannot be written.
     */
    public static boolean exportToFile(CharlesExport charlesExport, File file) {
        // Only IOException is caught here; any other exception from writing propagates to the
        // caller.
        try {
            XmlUtils.writeToFile(file, charlesExport);
            return true;
        } catch (IOException e) {
            LOG.log(Level.WARNING, "Failed to export settings to " + file + ": " + e, e);
            CharlesContext.getInstance().error("Export Settings", "Failed to write " + file.getName() + ": " + e.getMessage());
            return false;
        }
    }

    /**
     * One section of the configuration that can be exported and imported.
     */
    public interface Option<T extends Configuration> {

        String getDisplayName();

        /**
         * The get and set pairs work on the live configuration and on an export. Moving a section
         * means reading it from one side and writing it to the other.
         */
        T get(CharlesConfiguration source);

        void set(CharlesConfiguration target, T param);

        T get(CharlesExport source);

        void set(CharlesExport target, T param);

        /**
         * Puts the object in the export if this option takes it.
         */
        boolean trySet(CharlesExport target, Object param);
    }

    /**
     * An option for configurations of one type, known by its display name.
     */
    public abstract static class AbstractOption<T extends Configuration> implements Option<T> {

        private final String displayName;
        /**
         * Protected so subclasses can use the section type in their own get and set methods.
         */
        protected final Class<T> type;

        public AbstractOption(String displayName, Class<T> type) {
            this.displayName = displayName;
            this.type = type;
        }

        @Override
        public String getDisplayName() {
            return displayName;
        }

        @Override
        public boolean trySet(CharlesExport target, Object param) {
            // isInstance also accepts subclasses of the type. A null param is never an instance,
            // so null returns false.
            if (type.isInstance(param)) {
                set(target, type.cast(param));
                return true;
            }
            return false;
        }

        /**
         * Options are made afresh on each call of getAllOptions; the same section compares equal.
         */
        @Override
        public boolean equals(Object o) {
            // Both the display name and the type must match.
            return o instanceof AbstractOption && displayName.equals(((AbstractOption<?>) o).displayName)
                    && type.equals(((AbstractOption<?>) o).type);
        }

        @Override
        public int hashCode() {
            // Hashes only the display name; this still agrees with equals, because equal options
            // always share a name.
            return displayName.hashCode();
        }

        @Override
        public String toString() {
            return displayName;
        }
    }

    /**
     * The settings file: the exported sections, and the tools' configurations by tool name.
     */
    public static class CharlesExport {

        /**
         * Every field starts null and stays null until its setter runs. getOptionsFor treats an
         * option whose get returns null as absent from the file.
         */
        private ProxyConfiguration proxyConfiguration;
        private AccessControlConfiguration accessControlConfiguration;
        private ExternalProxyConfiguration externalProxyConfiguration;
        private ThrottlingConfiguration throttlingConfiguration;
        private ClientSSLCertificatesConfiguration clientSSLCertificatesConfiguration;
        private RemoteControlConfiguration remoteControlConfiguration;
        private UserInterfaceConfiguration userInterfaceConfiguration;
        private GistIntegrationConfiguration gistIntegrationConfiguration;
        private StartupConfiguration startupConfiguration;
        private ToolConfiguration toolConfiguration;

        public ProxyConfiguration getProxyConfiguration() {
            return proxyConfiguration;
        }

        public void setProxyConfiguration(ProxyConfiguration proxyConfiguration) {
            this.proxyConfiguration = proxyConfiguration;
        }

        public AccessControlConfiguration getAccessControlConfiguration() {
            return accessControlConfiguration;
        }

        public void setAccessControlConfiguration(AccessControlConfiguration accessControlConfiguration) {
            this.accessControlConfiguration = accessControlConfiguration;
        }

        public ExternalProxyConfiguration getExternalProxyConfiguration() {
            return externalProxyConfiguration;
        }

        public void setExternalProxyConfiguration(ExternalProxyConfiguration externalProxyConfiguration) {
            this.externalProxyConfiguration = externalProxyConfiguration;
        }

        public ThrottlingConfiguration getThrottlingConfiguration() {
            return throttlingConfiguration;
        }

        public void setThrottlingConfiguration(ThrottlingConfiguration throttlingConfiguration) {
            this.throttlingConfiguration = throttlingConfiguration;
        }

        public ClientSSLCertificatesConfiguration getClientSSLCertificatesConfiguration() {
            return clientSSLCertificatesConfiguration;
        }

        public void setClientSSLCertificatesConfiguration(ClientSSLCertificatesConfiguration clientSSLCertificatesConfiguration) {
            this.clientSSLCertificatesConfiguration = clientSSLCertificatesConfiguration;
        }

        public RemoteControlConfiguration getRemoteControlConfiguration() {
            return remoteControlConfiguration;
        }

        public void setRemoteControlConfiguration(RemoteControlConfiguration remoteControlConfiguration) {
            this.remoteControlConfiguration = remoteControlConfiguration;
        }

        public UserInterfaceConfiguration getUserInterfaceConfiguration() {
            return userInterfaceConfiguration;
        }

        public void setUserInterfaceConfiguration(UserInterfaceConfiguration userInterfaceConfiguration) {
            this.userInterfaceConfiguration = userInterfaceConfiguration;
        }

        public GistIntegrationConfiguration getGistIntegrationConfiguration() {
            return gistIntegrationConfiguration;
        }

        public void setGistIntegrationConfiguration(GistIntegrationConfiguration gistIntegrationConfiguration) {
            this.gistIntegrationConfiguration = gistIntegrationConfiguration;
        }

        public StartupConfiguration getStartupConfiguration() {
            return startupConfiguration;
        }

        public void setStartupConfiguration(StartupConfiguration startupConfiguration) {
            this.startupConfiguration = startupConfiguration;
        }

        public ToolConfiguration getToolConfiguration() {
            return toolConfiguration;
        }

        public void setToolConfiguration(ToolConfiguration toolConfiguration) {
            this.toolConfiguration = toolConfiguration;
        }
    }
}

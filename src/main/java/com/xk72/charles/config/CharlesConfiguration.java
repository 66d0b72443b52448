package com.xk72.charles.config;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * All the settings, saved as one file by ConfigurationManager. Replacing a section tells the
 * listeners of the property with the section's name (for example "proxyConfiguration").
 */
public class CharlesConfiguration extends AbstractConfiguration {

    private static final Logger LOG = Logger.getLogger("com.xk72.charles.config.CharlesConfiguration");

    /**
     * Every section starts with its defaults, so a new configuration is complete before any file
     * is loaded.
     */
    private ProxyConfiguration proxyConfiguration = new ProxyConfiguration();
    private StartupConfiguration startupConfiguration = new StartupConfiguration();
    private RegistrationConfiguration registrationConfiguration = new RegistrationConfiguration();
    private RecordingConfiguration recordingConfiguration = new RecordingConfiguration();
    private ThrottlingConfiguration throttlingConfiguration = new ThrottlingConfiguration();
    private AccessControlConfiguration accessControlConfiguration = new AccessControlConfiguration();
    private ExternalProxyConfiguration externalProxyConfiguration = new ExternalProxyConfiguration();
    private DNSConfiguration dnsConfiguration = new DNSConfiguration();
    private ExternalDNSResolverConfiguration externalDNSResolverConfiguration = new ExternalDNSResolverConfiguration();
    private UserInterfaceConfiguration userInterfaceConfiguration = new UserInterfaceConfiguration();
    private FocusConfiguration focusConfiguration = new FocusConfiguration();
    private CategoryConfiguration categoryConfiguration = new CategoryConfiguration();
    private ClientSSLCertificatesConfiguration clientSSLCertificatesConfiguration = new ClientSSLCertificatesConfiguration();
    private GistIntegrationConfiguration gistIntegrationConfiguration = new GistIntegrationConfiguration();
    private RemoteControlConfiguration remoteControlConfiguration = new RemoteControlConfiguration();
    private ProtobufConfiguration protobufConfiguration = new ProtobufConfiguration();
    private ToolConfiguration toolConfiguration = new ToolConfiguration();

    /**
     * Run once the configuration is loaded or made.
     */
    public void init() {
        // The configuration passes itself as the root to every section.
        init(this);
    }

    @Override
    public void init(CharlesConfiguration configuration) {
        // Its own change support comes first, then each section. A section added above must be
        // added to this list too, or it is never initialised.
        super.init(configuration);
        proxyConfiguration.init(this);
        startupConfiguration.init(this);
        registrationConfiguration.init(this);
        recordingConfiguration.init(this);
        throttlingConfiguration.init(this);
        accessControlConfiguration.init(this);
        externalProxyConfiguration.init(this);
        dnsConfiguration.init(this);
        externalDNSResolverConfiguration.init(this);
        userInterfaceConfiguration.init(this);
        focusConfiguration.init(this);
        categoryConfiguration.init(this);
        clientSSLCertificatesConfiguration.init(this);
        gistIntegrationConfiguration.init(this);
        remoteControlConfiguration.init(this);
        protobufConfiguration.init(this);
        toolConfiguration.init(this);
    }

    /**
     * Reads the settings of an old properties file. A key names a section and one of its
     * properties, such as proxyConfiguration.port=8888; the value is converted to the property's
     * type. Keys that name nothing are logged and skipped.
     */
    public void loadLegacyProperties(Properties properties) {
        for (String key : properties.stringPropertyNames()) {
            int dot = key.indexOf('.');
            try {
                // A key with no dot is unknown. Only the first dot splits, so the part after it
                // goes whole to the section; for example, a.b.c asks section a for property "b.c",
                // which matches no property.
                Object section = dot < 0 ? null : readProperty(this, key.substring(0, dot));
                // For example, proxyConfiguration.port=8888 reads the proxyConfiguration section
                // and writes 8888 to its port property.
                if (section == null || !writeProperty(section, key.substring(dot + 1), properties.getProperty(key))) {
                    LOG.fine("Unknown legacy property: " + key);
                }
            } catch (Exception e) {
                // A failing key, such as a number that does not parse, is logged, and the other
                // keys still load.
                LOG.log(Level.WARNING, "Failed to read legacy property " + key + ": " + e, e);
            }
        }
    }

    private static PropertyDescriptor findProperty(Object bean, String name) throws IntrospectionException {
        BeanInfo beanInfo = Introspector.getBeanInfo(bean.getClass());
        for (PropertyDescriptor descriptor : beanInfo.getPropertyDescriptors()) {
            // The first property with that exact name is used, with case significant.
            if (descriptor.getName().equals(name)) {
                return descriptor;
            }
        }
        return null;
    }

    private static Object readProperty(Object bean, String name) throws Exception {
        PropertyDescriptor descriptor = findProperty(bean, name);
        // Null when the property is missing or has no getter. The caller treats this as an unknown
        // key.
        return descriptor == null || descriptor.getReadMethod() == null ? null : descriptor.getReadMethod().invoke(bean);
    }

    private static boolean writeProperty(Object bean, String name, String value) throws Exception {
        PropertyDescriptor descriptor = findProperty(bean, name);
        Method writeMethod = descriptor == null ? null : descriptor.getWriteMethod();
        if (writeMethod == null) {
            return false;
        }
        Class<?> type = descriptor.getPropertyType();
        Object converted;
        // Strings are kept exactly as written, spaces included. The other types are trimmed before
        // they are parsed.
        if (type == String.class) {
            converted = value;
        } else if (type == int.class || type == Integer.class) {
            // Bad text throws NumberFormatException, which loadLegacyProperties logs as a warning.
            converted = Integer.valueOf(value.trim());
        } else if (type == long.class || type == Long.class) {
            converted = Long.valueOf(value.trim());
        } else if (type == double.class || type == Double.class) {
            converted = Double.valueOf(value.trim());
        } else if (type == boolean.class || type == Boolean.class) {
            // Only "true", in any case, gives true. Any other text gives false and never an error.
            converted = Boolean.valueOf(value.trim());
        } else {
            // Other property types, such as lists, enums or colours, are not converted, and the
            // key counts as unknown.
            return false;
        }
        // An exception thrown by the setter arrives wrapped in InvocationTargetException.
        writeMethod.invoke(bean, converted);
        return true;
    }

    public ProxyConfiguration getProxyConfiguration() {
        return proxyConfiguration;
    }

    /**
     * Listeners are told even when the same object is set again, as after it was edited.
     */
    public void setProxyConfiguration(ProxyConfiguration proxyConfiguration) {
        this.proxyConfiguration = proxyConfiguration;
        // The null old value is what makes this always fire. PropertyChangeSupport skips a change
        // only when the old and new values are both non-null and equal.
        firePropertyChange("proxyConfiguration", null, proxyConfiguration);
    }

    public StartupConfiguration getStartupConfiguration() {
        return startupConfiguration;
    }

    public RegistrationConfiguration getRegistrationConfiguration() {
        return registrationConfiguration;
    }

    public RecordingConfiguration getRecordingConfiguration() {
        return recordingConfiguration;
    }

    public ThrottlingConfiguration getThrottlingConfiguration() {
        return throttlingConfiguration;
    }

    /**
     * Listeners are told even when the same object is set again, as after it was edited.
     */
    public void setThrottlingConfiguration(ThrottlingConfiguration throttlingConfiguration) {
        this.throttlingConfiguration = throttlingConfiguration;
        // The null old value makes this always fire, as in setProxyConfiguration.
        firePropertyChange("throttlingConfiguration", null, throttlingConfiguration);
    }

    public AccessControlConfiguration getAccessControlConfiguration() {
        return accessControlConfiguration;
    }

    /**
     * Listeners are told even when the same object is set again, as after it was edited.
     */
    public void setAccessControlConfiguration(AccessControlConfiguration accessControlConfiguration) {
        this.accessControlConfiguration = accessControlConfiguration;
        // The null old value makes this always fire, as in setProxyConfiguration.
        firePropertyChange("accessControlConfiguration", null, accessControlConfiguration);
    }

    public ExternalProxyConfiguration getExternalProxyConfiguration() {
        return externalProxyConfiguration;
    }

    /**
     * Listeners are told even when the same object is set again, as after it was edited.
     */
    public void setExternalProxyConfiguration(ExternalProxyConfiguration externalProxyConfiguration) {
        this.externalProxyConfiguration = externalProxyConfiguration;
        // The null old value makes this always fire, as in setProxyConfiguration.
        firePropertyChange("externalProxyConfiguration", null, externalProxyConfiguration);
    }

    public DNSConfiguration getDNSConfiguration() {
        return dnsConfiguration;
    }

    public ExternalDNSResolverConfiguration getExternalDNSResolverConfiguration() {
        return externalDNSResolverConfiguration;
    }

    public UserInterfaceConfiguration getUserInterfaceConfiguration() {
        return userInterfaceConfiguration;
    }

    /**
     * Listeners are told even when the same object is set again, as after it was edited.
     */
    public void setUserInterfaceConfiguration(UserInterfaceConfiguration userInterfaceConfiguration) {
        this.userInterfaceConfiguration = userInterfaceConfiguration;
        // The null old value makes this always fire, as in setProxyConfiguration.
        firePropertyChange("userInterfaceConfiguration", null, userInterfaceConfiguration);
    }

    public FocusConfiguration getFocusConfiguration() {
        return focusConfiguration;
    }

    public CategoryConfiguration getCategoryConfiguration() {
        return categoryConfiguration;
    }

    /**
     * Listeners are told even when the same object is set again, as after it was edited.
     */
    public void setCategoryConfiguration(CategoryConfiguration categoryConfiguration) {
        this.categoryConfiguration = categoryConfiguration;
        // The null old value makes this always fire, as in setProxyConfiguration.
        firePropertyChange("categoryConfiguration", null, categoryConfiguration);
    }

    public ClientSSLCertificatesConfiguration getClientSSLCertificatesConfiguration() {
        return clientSSLCertificatesConfiguration;
    }

    /**
     * Listeners are told even when the same object is set again, as after it was edited.
     */
    public void setClientSSLCertificatesConfiguration(ClientSSLCertificatesConfiguration clientSSLCertificatesConfiguration) {
        this.clientSSLCertificatesConfiguration = clientSSLCertificatesConfiguration;
        // The null old value makes this always fire, as in setProxyConfiguration.
        firePropertyChange("clientSSLCertificatesConfiguration", null, clientSSLCertificatesConfiguration);
    }

    public GistIntegrationConfiguration getGistIntegrationConfiguration() {
        return gistIntegrationConfiguration;
    }

    /**
     * Listeners are told even when the same object is set again, as after it was edited.
     */
    public void setGistIntegrationConfiguration(GistIntegrationConfiguration gistIntegrationConfiguration) {
        this.gistIntegrationConfiguration = gistIntegrationConfiguration;
        // The null old value makes this always fire, as in setProxyConfiguration.
        firePropertyChange("gistIntegrationConfiguration", null, gistIntegrationConfiguration);
    }

    public RemoteControlConfiguration getRemoteControlConfiguration() {
        return remoteControlConfiguration;
    }

    /**
     * Listeners are told even when the same object is set again, as after it was edited.
     */
    public void setRemoteControlConfiguration(RemoteControlConfiguration remoteControlConfiguration) {
        this.remoteControlConfiguration = remoteControlConfiguration;
        // The null old value makes this always fire, as in setProxyConfiguration.
        firePropertyChange("remoteControlConfiguration", null, remoteControlConfiguration);
    }

    public ProtobufConfiguration getProtobufConfiguration() {
        return protobufConfiguration;
    }

    public ToolConfiguration getToolConfiguration() {
        return toolConfiguration;
    }
}

/*
 * Holds the single application-wide context that loads settings, builds the password, file and SSL
 * stores and the proxy manager, and then starts the proxy, the plug-in tools and the system proxy
 * settings. Callers must run init() before start(), because start() uses the proxy manager that
 * init() creates, and loadTools reads the tool name lists that loadVersionInfo sets. The protected
 * constructor records the first instance in a static field that getInstance returns, so a second
 * construction fails. exit() asks the registered ExitListeners through canExit; stop() then
 * disables the system proxies, saves settings and shuts down the background executor before the
 * JVM exits.
 */
package com.renleto;

import com.xk72.charles.config.CharlesConfiguration;
import com.xk72.charles.config.RegistrationConfiguration;
import com.xk72.charles.ssl.PKCS12CertificateLoader;
import com.xk72.charles.ssl.SSLManager;
import com.xk72.charles.ssl.StorePasswordProvider;
import com.xk72.charles.store.CharlesPasswordStoreException;
import com.xk72.charles.store.DirectoryFileStore;
import com.xk72.charles.store.FileStore;
import com.xk72.charles.store.KeyStorePasswordStore;
import com.xk72.charles.store.MemoryPasswordStore;
import com.xk72.charles.store.PasswordStore;
import com.xk72.charles.tools.CharlesToolProvider;
import com.xk72.charles.tools.lib.CharlesTool;
import com.xk72.lib.DelegatingResourceBundle;
import com.xk72.util.BackgroundExecutor;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.security.Security;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CharlesContext
{
	private static final Logger LOGGER = Logger.getLogger("com.xk72.charles.CharlesContext");

	/**
	 * Appended to the java.protocol.handler.pkgs system property in start(), so the JVM also looks
	 * for URL stream handlers under this package.
	 */
	private static final String PROTOCOLS_PACKAGE = "com.xk72.charles.protocols";

	protected CharlesConfiguration configuration;

	private String version;

	private String userToolNames;
	private String proxyToolNames;
	private List<CharlesTool> allTools;
	private List<CharlesTool> userTools;
	private List<CharlesTool> proxyTools;

	protected ProxyManager proxyManager;

	/**
	 * Assigned during construction, before any subclass constructor body runs, by calling the
	 * overridable createFileManager, so an override must not rely on the subclass's own fields,
	 * which are not yet assigned.
	 */
	private final SessionStore fileManager = createFileManager();

	/**
	 * Set by the constructor to the first object built; getInstance returns null until then.
	 */
	protected static CharlesContext instance;
	private ResourceBundle bundle;
	/**
	 * Blocks re-entry into exit() while a request is being decided; it is reset to false when a
	 * listener refuses.
	 */
	private boolean exiting;
	/**
	 * Created on the first addListener call; every access goes through this object's monitor.
	 */
	private List<ExitListener> listeners;

	private SSLManager sslManager;
	private PasswordStore passwordStore;
	private FileStore fileStore;

	protected CharlesContext()
	{
		// A second construction throws, leaving the first object as the shared instance.
		if (instance != null)
			throw new IllegalStateException("CharlesContext has already been constructed");
		instance = this;
	}

	protected SessionStore createFileManager()
	{
		return new BaseFileManager();
	}

	/**
	 * Must run before start(), which calls start() on the proxy manager created as the last step
	 * here.
	 */
	public void init()
	{
		status("Loading Configuration");
		loadVersionInfo();

		status("Version " + this.version);

		status("Loading Preferences");
		loadConfiguration();

		initPasswordStore();
		initFileStore();
		initSsl();

		createProxyManager();
	}

	public void stop()
	{
		status("Disabling System Proxies Configuration");
		SystemProxySettings.disableSystemProxies(this);

		status("Saving Preferences");
		saveConfig();

		status("Finishing background tasks");
		BackgroundExecutor.shutdown();
	}

	/**
	 * Returns false if an exit is already under way or any listener refuses; otherwise it stops
	 * and terminates the JVM, so the true return is not reached in normal runs.
	 */
	public boolean exit(int status, boolean force)
	{
		if (exiting) {
			// exit requested, already in process of exiting.
			return false;
		}

		// flag as exiting immediately, prevents multiple exit attempts
		// if one cannot exit at the present time
		exiting = true;

		// Clearing the flag lets a later exit attempt try again after a refusal.
		if (!canExit(force)) {
			exiting = false;
			return false;
		}

		stop();

		// exit immediately
		status("Exiting with status " + status);

		System.exit(status);
		return true;
	}

	/**
	 * Writes the main configuration and then the current profile in one try block, so the profile
	 * is skipped if the first write fails; any exception is reported through error(String) rather
	 * than thrown.
	 */
	public void saveConfig()
	{
		try {
			ConfigurationManager.saveConfiguration(configuration);
			ConfigurationManager.saveProfile(configuration, configuration.getStartupConfiguration().getCurrentProfile(), true);
		}
		catch (Exception e) {
			error("Failed to save the Charles configuration file. Please check the Error Log.");
		}
	}

	/**
	 * Loads the named profile into the live configuration, marks it current and persists the
	 * configuration so the choice survives a restart; if loading throws, the current profile name
	 * is left unchanged.
	 */
	public void restoreProfile(String profile) throws IOException
	{
		ConfigurationManager.loadProfile(profile, configuration);
		configuration.getStartupConfiguration().setCurrentProfile(profile);

		ConfigurationManager.saveConfiguration(configuration);
	}

	/**
	 * Saves the current settings as a profile under the given name without switching to it.
	 */
	public void createProfile(String name) throws IOException
	{
		ConfigurationManager.saveProfile(configuration, name, false);
	}

	public void deleteProfile(String name) throws IOException
	{
		// Refuses to delete the profile in use; a null current profile never matches, so any name
		// may then be deleted.
		if (name.equals(configuration.getStartupConfiguration().getCurrentProfile()))
			throw new IOException("Not permitted to delete the current profile, switch to another profile first.");

		ConfigurationManager.deleteProfile(name);
	}

	public void renameProfile(String old, String newName) throws IOException
	{
		ConfigurationManager.renameProfile(old, newName);
		// The stored current name changes and the configuration is saved only when the renamed
		// profile is the current one.
		if (old.equals(configuration.getStartupConfiguration().getCurrentProfile())) {
			configuration.getStartupConfiguration().setCurrentProfile(newName);
			ConfigurationManager.saveConfiguration(configuration);
		}
	}

	public List<String> getProfiles()
	{
		return ConfigurationManager.getProfiles();
	}

	public String getCurrentProfile()
	{
		// A null stored profile is reported as "default".
		String profile = configuration.getStartupConfiguration().getCurrentProfile();
		if (profile == null)
			profile = "default";
		return profile;
	}

	public void start()
	{
		// register the Charles URL protocol handlers
		String pkgs = System.getProperty("java.protocol.handler.pkgs");
		// Appends rather than replaces: an existing value a.b becomes
		// a.b|com.xk72.charles.protocols, so handler packages set elsewhere keep working.
		System.setProperty("java.protocol.handler.pkgs",
				(pkgs == null ? PROTOCOLS_PACKAGE : pkgs + "|" + PROTOCOLS_PACKAGE));

		// Removes the JVM-wide SOCKS proxy properties so that sockets opened by this process are
		// not themselves routed through a SOCKS proxy.
		System.getProperties().remove("socksProxyHost");
		System.getProperties().remove("socksProxyPort");

		// disable dns caching
		Security.setProperty("networkaddress.cache.ttl", "0");
		// Successful lookups are not cached (TTL 0), and failed lookups are cached for 2 seconds.
		Security.setProperty("networkaddress.cache.negative.ttl", "2");

		// Started before the proxy manager and the tools; stop() shuts it down.
		BackgroundExecutor.init();

		proxyManager.start();

		// ensure any subclass hooks are executed before the plug-in tools are loaded
		beforeToolLoad();

		status("Loading Tools");
		// Every tool is loaded and initialised before any receives update() in startTools.
		loadTools();

		status("Starting Tools");
		startTools();

		status("Configuring Proxies");

		// The system proxy settings are enabled only once the tools are running; stop() and the
		// shutdown hook disable them again.
		SystemProxySettings.enableSystemProxies(this);

		status("Ready");

		startBackgroundTasks();
	}

	/**
	 * ProxyManager makes and binds the HTTP and SOCKS servers itself when it starts.
	 */
	protected void createProxyManager()
	{
		proxyManager = new ProxyManager(this);
	}

	/**
	 * A subclass hook. Executes directly before the first tool is loaded
	 * at charles startup.
	 */
	protected void beforeToolLoad()
	{
	}

	private void startBackgroundTasks()
	{
		// disable the system proxies when the JVM shuts down
		Thread termination = new ShutdownThread(this, "Charles Shutdown");
		// The hook runs ShutdownThread when the JVM terminates, including after System.exit from
		// exit(), so the system proxies are disabled even if stop() was never called.
		Runtime.getRuntime().addShutdownHook(termination);

		Termination.installTerminateHook(new TerminateHandler(this));

		// if not registered, schedule the trial timeout task
		if (!LicenseState.isRegistered()) {
			// A one-shot timer runs LicenseExpiryTask once after the fixed delay, and only when
			// LicenseState reports no registration.
			new Timer().schedule(new LicenseExpiryTask(this), 1800301L);
		}
	}

	/**
	 * Falls back to an in-memory store when the keystore-file store cannot be created; the failure
	 * is only logged.
	 */
	private void initPasswordStore()
	{
		File passwords = new File(ConfigurationManager.getUserDirectory(), "passwords.keystore");

		try {
			passwordStore = new KeyStorePasswordStore(passwords);
		}
		catch (CharlesPasswordStoreException e) {
			LOGGER.log(Level.WARNING, "Could not create keystore file based password store", e);
			passwordStore = new MemoryPasswordStore();
		}
	}

	private void initFileStore()
	{
		fileStore = new DirectoryFileStore(new File(ConfigurationManager.getUserDirectory(), "files"));
	}

	/**
	 * Subclasses can override createSslManager to substitute the password provider or the
	 * certificate loader.
	 */
	protected void initSsl()
	{
		createSslManager(new StorePasswordProvider(), new PKCS12CertificateLoader());
	}

	protected void createSslManager(StorePasswordProvider passwordProvider,
	                                PKCS12CertificateLoader certificateLoader)
	{
		sslManager = new SSLManager(passwordProvider, certificateLoader);
	}

	public static CharlesContext getInstance()
	{
		return instance;
	}

	/**
	 * Multiplies the specification version by ten and floors it: "1.8" gives 18 and "11" gives
	 * 110. A non-numeric value throws NumberFormatException.
	 */
	public static int getJavaVersion()
	{
		String ver = System.getProperty("java.specification.version");

		double v = Double.parseDouble(ver) * 10;
		int vi = (int) Math.floor(v);

		return vi;
	}

	public SSLManager getSSLManager()
	{
		return sslManager;
	}

	public PasswordStore getPasswordStore()
	{
		return passwordStore;
	}

	public FileStore getFileStore()
	{
		return fileStore;
	}

	public ProxyManager getProxyManager()
	{
		return proxyManager;
	}

	public void info(String message)
	{
		info("Charles", message);
	}

	public void info(String title, String message)
	{
		System.out.println(title + ": " + message);
	}

	public final void error(Throwable throwable)
	{
		error("Charles Error", throwable);
	}

	public final void error(String title, Throwable throwable)
	{
		error(title, null, throwable);
	}

	public final void error(String message)
	{
		error("Charles Error", message);
	}

	public final void error(String title, String message)
	{
		error(title, message, null);
	}

	/**
	 * Every error overload ends here; a null message logs just the title, and a null throwable
	 * logs without a stack trace, all at SEVERE.
	 */
	public void error(String title, String message, Throwable throwable)
	{
		LOGGER.log(Level.SEVERE, title + (message != null ? ": " + message : ""), throwable);
	}

	public void status(String message)
	{
		LOGGER.info(message);
	}

	public void trace(String message)
	{
		LOGGER.fine(message);
	}

	/**
	 * No prompt is shown, and extraInfo and optionType are ignored; options must be non-null
	 * whenever override is non-null.
	 */
	public int options(String title, String message, String extraInfo, int optionType, String[] options,
	                   String override)
	{
		LOGGER.info(title + ": " + message);

		LOGGER.warning("Unable to prompt for options. Choosing default option.");
		// Returns the index of the option equal to override; with no override or no match it
		// returns -1.
		if (override != null) {
			for (int x = 0; x < options.length; x++) {
				if (options[x].equals(override)) {
					return x;
				}
			}
		}

		return -1;
	}

	/**
	 * Each tool is initialised and then subscribed to changes of the tool-configuration property
	 * named after it, so later edits reach it through ToolUpdateListener.
	 */
	private void initTool(final CharlesTool tool)
	{
		tool.init();

		// listen for changes to this tool's configuration
		configuration.getToolConfiguration().addPropertyChangeListener(tool.getName(), new ToolUpdateListener(this, tool));
	}

	/**
	 * Splits names on commas and spaces, so "a.B, -, c.D" yields tool a.B, a null separator, then
	 * c.D. A class that fails to load or construct is reported and skipped, with no placeholder.
	 * Loaded tools are also appended to allTools, which must already exist.
	 */
	private List<CharlesTool> parseTools(String names)
	{
		List<CharlesTool> loaded = new ArrayList<CharlesTool>();

		if (names != null) {
			StringTokenizer st = new StringTokenizer(names, ", ");

			while (st.hasMoreTokens()) {
				String toolName = st.nextToken();

				// a "-" entry adds a null separator
				if (toolName.equals("-")) {
					loaded.add(null);
					continue;
				}

				try {
					Class<?> toolClass = Class.forName(toolName);

					// Requires an accessible no-argument constructor and a class that implements
					// CharlesTool; otherwise the catch below reports it.
					CharlesTool tool = (CharlesTool) toolClass.getDeclaredConstructor().newInstance();
					initTool(tool);

					loaded.add(tool);
					allTools.add(tool);
				}
				catch (Exception e) {
					Throwable cause = e;

					// Unwraps constructor failures so that the reported message is the tool's own
					// exception.
					if (cause instanceof InvocationTargetException) {
						cause = ((InvocationTargetException) cause).getCause();
					}

					error("Failed to load tool class \"" + toolName + "\": " + cause.getMessage());
				}
			}
		}

		return loaded;
	}

	private void loadTools()
	{
		this.allTools = new ArrayList<CharlesTool>();

		// Proxy tools are parsed before user tools, which fixes their order in allTools.
		this.proxyTools = parseTools(this.proxyToolNames);
		this.userTools = parseTools(this.userToolNames);

		// load via the tool provider service interface.
		List<CharlesToolProvider> pluginProviders = PluginManager.loadToolProviders();

		// One null separator is added when at least one provider exists, even if those providers
		// return no tools.
		if (!pluginProviders.isEmpty()) {
			// add a null tool to separate the plugins from the existing tools.
			this.userTools.add(null);
		}

		for (CharlesToolProvider provider : pluginProviders) {
			try {
				// Null entries from a provider stay in userTools as separators but are neither
				// initialised nor added to allTools; an exception abandons that provider's
				// remaining tools but not the other providers.
				for (CharlesTool tool : provider.getTools()) {
					if (tool != null) {
						initTool(tool);
						allTools.add(tool);
					}

					userTools.add(tool);
				}
			}
			catch (Exception e) {
				error("Failed to initialise tool provider \"" + provider.getClass().getName() + "\": " + e, e);
			}
		}
	}

	private void startTools()
	{
		// allTools never holds the null separators, so every entry here is a real tool.
		for (CharlesTool tool : allTools) {
			tool.update();
		}
	}

	private void loadVersionInfo()
	{
		Properties props = new Properties();
		try {
			// A read failure becomes an InternalError that aborts init(); any of the three
			// properties read below is null if its key is absent, and a null tool list loads no
			// tools.
			props.load(Thread.currentThread().getContextClassLoader().getResourceAsStream("com/xk72/charles/init.properties"));
		}
		catch (IOException e) {
			throw new InternalError(e.toString());
		}

		version = props.getProperty("charlesVersion");
		userToolNames = props.getProperty("userTools");
		proxyToolNames = props.getProperty("proxyTools");
	}

	protected void loadConfiguration()
	{
		configuration = ConfigurationManager.loadConfiguration();

		// after startup configuration has loaded, consult any other locations
		// for valid registration information.
		loadDeployment();
	}

	private void loadDeployment()
	{
		// The application directory is tried first; the user directory is consulted only when no
		// deployment file exists there.
		if (loadDeploymentFile(ConfigurationManager.getApplicationDirectory())) {
			return;
		}

		if (loadDeploymentFile(ConfigurationManager.getUserDirectory())) {
			return;
		}
	}

	/**
	 * Returns true whenever a file was found, even if reading it failed, so a file in the first
	 * directory always ends the search.
	 */
	private boolean loadDeploymentFile(String dir)
	{
		File file = new File(dir, ".deployment");
		if (!file.exists()) {

			// fall back to deployment.txt
			file = new File(dir, "deployment.txt");
			if (!file.exists()) {
				return false;
			}
		}

		// The first line is taken as the name and the second as the key; further lines are
		// ignored.
		try (BufferedReader reader = new BufferedReader(new FileReader(file))) {

			String name = reader.readLine();
			String key = reader.readLine();

			RegistrationConfiguration config = configuration.getRegistrationConfiguration();

			// only use the deployment details if no registration has been saved
			if (name != null && key != null && (config.getName() == null || config.getKey() == null)) {
				config.setName(name.trim());
				config.setKey(key.trim());
			}
		}
		catch (IOException e) {
			LOGGER.warning("Failed to load .deployment file: " + e);
		}

		return true;
	}

	public ResourceBundle getBundle()
	{
		// Built on the first call and reused afterwards.
		if (bundle == null) {
			bundle = new DelegatingResourceBundle(ResourceBundle.getBundle("com.xk72.charles.strings"));
		}
		return bundle;
	}

	public List<CharlesTool> getAllTools()
	{
		return allTools;
	}

	public List<CharlesTool> getUserTools()
	{
		return userTools;
	}

	public List<CharlesTool> getProxyTools()
	{
		return proxyTools;
	}

	public <L extends CharlesTool> L getTool(Class<L> toolClass)
	{
		// Returns the first tool in load order that is assignable to the class, or null if none
		// is.
		for (CharlesTool t : getAllTools()) {
			if (toolClass.isInstance(t))
				return toolClass.cast(t);
		}
		return null;
	}

	public String getVersionName()
	{
		return version;
	}

	public CharlesConfiguration getConfiguration()
	{
		return configuration;
	}

	public SessionStore getFileManager()
	{
		return fileManager;
	}

	public void activate()
	{
		// meant to be implemented by subclasses
	}

	public synchronized void addListener(ExitListener listener)
	{
		if (this.listeners == null) {
			this.listeners = new ArrayList<ExitListener>();
		}
		this.listeners.add(listener);
	}

	public synchronized void removeListener(ExitListener listener)
	{
		if (this.listeners != null) {
			this.listeners.remove(listener);
		}
	}

	/**
	 * The first refusal ends the check, so later listeners are not asked; with no listeners, exit
	 * is allowed.
	 */
	protected boolean canExit(boolean force)
	{
		List<ExitListener> theListeners;

		// copy the listeners so we don't keep the lock for longer than necessary.
		synchronized (this) {
			theListeners = (this.listeners != null) ? new ArrayList<ExitListener>(this.listeners) : null;
		}

		// all listeners must agree to exit or it will not proceed
		if (theListeners != null) {
			for (ExitListener listener : theListeners) {
				if (!listener.canExit(force)) {
					return false;
				}
			}
		}

		return true;
	}
}

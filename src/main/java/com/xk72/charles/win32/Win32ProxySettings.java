package com.xk72.charles.win32;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Applies the proxy settings to all Windows connections and WinHTTP,
 * remembering the previous settings so they can be restored.
 * An instance holds the proxy settings of one connection, as the native code reads and writes
 * them: the WinINet flags, the proxy server list and the bypass list.
 */
public class Win32ProxySettings {

  private static final Logger log = Logger.getLogger("com.xk72.charles.win32.Win32ProxyManager");
  
  private static final String WINHTTP_KEY = "Charles.WinHttp";
  
  /**
   * Holds the settings in place before the first enable, keyed by connection name. The null key is
   * the default connection and WINHTTP_KEY is WinHTTP. Entries are never removed, so a later
   * enable keeps the first settings it captured.
   */
  private static Map<String, Win32ProxySettings> settingsByConnection = new HashMap<String, Win32ProxySettings>();
  /**
   * Set only after every enable step succeeds and cleared only after a complete disable. disable
   * checks it first.
   */
  private static boolean enabled = false;  
  /**
   * Fires the "enabled" property only when an enable or disable completes. The event source is the
   * class itself.
   */
  private static PropertyChangeSupport changeSupport = new PropertyChangeSupport(Win32ProxySettings.class);

  public static synchronized void addListener(PropertyChangeListener listener) {
    changeSupport.addPropertyChangeListener(listener);
  }

  public static synchronized void addPropertyListener(String propertyName, PropertyChangeListener listener) {
    changeSupport.addPropertyChangeListener(propertyName, listener);
  }
  
  public static boolean isAvailable() {
    return Win32Libraries.isCharlesLibLoaded();
  }

  /**
   * Captures each connection only once, so settings read after enabling never overwrite the
   * originals.
   */
  private static void ensureCached(String connection) {
    if (!isCached(connection)) {
      cacheConnection(connection);
    }
  }

  private static boolean isCached(String connection) {
    return settingsByConnection.containsKey(connection);
  }

  private static void cacheConnection(String connection) {
    settingsByConnection.put(connection, Win32ProxySettingsImpl.getWin32Proxy(connection));
  }

  private static void ensureWinHttpCached() {
    if (!isCached(WINHTTP_KEY)) {
      cacheWinHttp();
    }
  }

  private static void cacheWinHttp() {
    settingsByConnection.put(WINHTTP_KEY, Win32WinHttpProxySettingsImpl.getWin32Proxy());
  }
  
  public static void enable(int httpPort, int socksPort, List<String> nonProxyEntries) {
    if (!isAvailable()) return;
    
    Win32ProxySettings win32ProxySettings = new Win32ProxySettings();
    
    // The same object, with these flags, server and bypass list, is written to every connection
    // and to WinHTTP.
    win32ProxySettings.setFlags(3);
    
    if (httpPort != -1 && socksPort != -1) {
      win32ProxySettings.setProxyServer("http=127.0.0.1:" + httpPort + "; https=127.0.0.1:" + httpPort + "; socks=127.0.0.1:" + socksPort);
    } else if (httpPort != -1) {
      win32ProxySettings.setProxyServer("http=127.0.0.1:" + httpPort + "; https=127.0.0.1:" + httpPort);
    } else if (socksPort != -1) {
      win32ProxySettings.setProxyServer("socks=127.0.0.1:" + socksPort);
    } else {
      // When both ports are -1 the server list is empty, and the flags above are still written.
      win32ProxySettings.setProxyServer("");
    }
    
    win32ProxySettings.setProxyBypass(joinBypass(nonProxyEntries));
    
    // Each original is cached before it is overwritten, so disable can put it back. The default
    // connection is handled first, then each named connection, then WinHTTP. If any step throws,
    // the remaining steps are skipped and enabled stays false with no event fired.
    try {
      ensureCached(null);
      Win32ProxySettingsImpl.setWin32Proxy(null, win32ProxySettings);
      // Connections are listed again at disable. A connection that appears after enable has no
      // cached entry and is skipped then.
      for (String connection : Win32ProxySettingsImpl.getWin32Connections()) {
        ensureCached(connection);
        Win32ProxySettingsImpl.setWin32Proxy(connection, win32ProxySettings);
      }
      ensureWinHttpCached();
      Win32WinHttpProxySettingsImpl.setWin32Proxy(win32ProxySettings);
      // Set before the event fires, so listeners that call isEnabled see true.
      enabled = true;
      changeSupport.firePropertyChange("enabled", false, true);
    } catch (Exception e) {
      log.log(Level.WARNING, e.toString(), e);
    }
  }

  /**
   * Joins the entries with single spaces. For example, ["localhost", "*.local"] gives "localhost
   * *.local", and null or empty gives "".
   */
  private static String joinBypass(List<String> nonProxyEntries) {
    if (nonProxyEntries == null || nonProxyEntries.isEmpty()) return "";
    
    StringBuffer result = new StringBuffer();
    
    for (String host : nonProxyEntries) {
      result.append(host);
      result.append(' ');
    }
    
    // Drops the space added after the last entry. The list is non-empty here, so the length is at
    // least 1.
    return result.substring(0, result.length() - 1);
  }

  /**
   * Does nothing unless an earlier enable completed. Restores in the same order as enable. A
   * connection with no cached entry is skipped.
   */
  public static void disable() {
    if (!isAvailable()) return;
    if (settingsByConnection == null) return;
    // This check also makes a second disable do nothing.
    if (!isEnabled()) return;

    try {
      // If a restore throws, enabled stays true, so a later disable tries every connection again.
      restoreConnection(null);
      for (String connection : Win32ProxySettingsImpl.getWin32Connections()) {
        restoreConnection(connection);
      }
      restoreWinHttp();
      enabled = false;
      changeSupport.firePropertyChange("enabled", true, false);
    } catch (Exception e) {
      log.log(Level.WARNING, e.toString(), e);
    }

  }

  /**
   * Returns false when nothing was cached for the connection. If the active flags and proxy server
   * equal the saved ones, the cached object's flags are set to 1 before writing. That change
   * persists in the cache for later restores.
   */
  private static boolean restoreConnection(String connection) {
    Win32ProxySettings proxySettings = settingsByConnection.get(connection);
    if (proxySettings != null) {
      Win32ProxySettings activeSettings = Win32ProxySettingsImpl.getWin32Proxy(connection);

      // Both servers must be non-null to compare. If either is null, the saved settings are
      // written back unchanged. When they match, writing the saved settings would leave the active
      // ones as they are, so flags 1 are written instead.
      if (activeSettings.getFlags() == proxySettings.getFlags()
          && activeSettings.getProxyServer() != null
          && proxySettings.getProxyServer() != null
          && activeSettings.getProxyServer().equals(proxySettings.getProxyServer())) {
        proxySettings.setFlags(1);
        if (log.isLoggable(Level.INFO))
          log.info("Restore proxy settings for " + connection + " are same as active: Clearing proxy settings instead.");
      }

      // Returns the native result, which disable does not check.
      return Win32ProxySettingsImpl.setWin32Proxy(connection, proxySettings);
    }
    return false;
  }

  /**
   * Same rule as restoreConnection, applied to the WinHTTP entry.
   */
  private static boolean restoreWinHttp() {
    Win32ProxySettings proxySettings = settingsByConnection.get(WINHTTP_KEY);
    if (proxySettings != null) {
      Win32ProxySettings activeSettings = Win32WinHttpProxySettingsImpl.getWin32Proxy();

      // Same comparison as in restoreConnection, against the active WinHTTP settings.
      if (activeSettings.getFlags() == proxySettings.getFlags()
          && activeSettings.getProxyServer() != null
          && proxySettings.getProxyServer() != null
          && activeSettings.getProxyServer().equals(proxySettings.getProxyServer())) {
        proxySettings.setFlags(1);
        if (log.isLoggable(Level.INFO))
          log.info("Restore proxy settings for WinHTTP are same as active: Clearing proxy settings instead.");
      }

      return Win32WinHttpProxySettingsImpl.setWin32Proxy(proxySettings);
    }
    return false;
  }

  public static boolean isEnabled() {
    return enabled;
  }

  /**
   * Native code creates and reads these objects, so renaming the fields or accessors may break it.
   */
  private int flags;
  private String proxyServer;
  private String proxyBypass;

  public int getFlags() {
    return flags;
  }

  public void setFlags(int flags) {
    this.flags = flags;
  }

  public String getProxyServer() {
    return proxyServer;
  }

  public void setProxyServer(String proxyServer) {
    this.proxyServer = proxyServer;
  }

  public String getProxyBypass() {
    return proxyBypass;
  }

  public void setProxyBypass(String proxyBypass) {
    this.proxyBypass = proxyBypass;
  }
}

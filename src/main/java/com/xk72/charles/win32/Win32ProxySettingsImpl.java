package com.xk72.charles.win32;

/**
 * The WinINet proxy settings of the Windows connections, in the charles_win32 native library.
 * Only called once Win32Libraries has loaded it.
 */
class Win32ProxySettingsImpl {

  /**
   * @param connection the connection name; null for the default (LAN) connection
   */
  static native Win32ProxySettings getWin32Proxy(String connection);

  /**
   * Writes one connection's settings, with null for the default connection, and returns the native
   * success flag.
   */
  static native boolean setWin32Proxy(String connection, Win32ProxySettings settings);

  static native String[] getWin32Connections();
}

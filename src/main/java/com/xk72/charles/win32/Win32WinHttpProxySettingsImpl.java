package com.xk72.charles.win32;

/**
 * The WinHTTP proxy setting, in the charles_win32 native library. Only called once
 * Win32Libraries has loaded it.
 */
class Win32WinHttpProxySettingsImpl {

  static native Win32ProxySettings getWin32Proxy();

  /**
   * Writes the single WinHTTP setting and returns the native success flag.
   */
  static native boolean setWin32Proxy(Win32ProxySettings settings);
}

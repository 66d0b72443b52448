/*
 * Callback handed to Win32HotkeyUtils.installHotkeys to receive hotkey presses as an int.
 */
package com.xk72.charles.win32.gui;

public interface HotkeyListener {

  public void onHotkey(int hotkey);

  
}

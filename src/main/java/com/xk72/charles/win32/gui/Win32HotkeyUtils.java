/*
 * Registers two global hotkeys that bring the application forward and keeps them in step with the
 * enableHotkeys preference. initHotkeys enables them if the preference is on and attaches
 * HotkeyPreferenceListener, which later calls enableHotkeys or uninstallHotkeys. That listener
 * reads hotkeysInstalled to choose between the two. Nothing happens unless charles_win32 loaded.
 */
package com.xk72.charles.win32.gui;

import com.renleto.CharlesContext;
import com.xk72.charles.config.UserInterfaceConfiguration;
import com.xk72.charles.win32.Win32Libraries;

import java.util.logging.Level;
import java.util.logging.Logger;

public class Win32HotkeyUtils {
  
  private static final Logger log = Logger.getLogger("com.xk72.charles.win32.gui.Win32HotkeyUtils");
  
  /**
   * Modifier bit flags, combined with OR as in enableHotkeys.
   */
  public static final int MOD_ALT = 0x0001;
  public static final int MOD_CONTROL = 0x0002;
  public static final int MOD_SHIFT = 0x0004;
  public static final int MOD_WIN = 0x0008;
  
  /**
   * Set before the native calls, so it stays true even if installHotkeys throws.
   */
  static boolean hotkeysInstalled;

  public static native void registerHotkey(int hotkeyId, int modifiers, int keyCode);
  
  public static native void installHotkeys(HotkeyListener listener);
  
  public static native void doUninstallHotkeys();
  
  public static void uninstallHotkeys() {
    if (!Win32Libraries.isCharlesLibLoaded()) return;
    hotkeysInstalled = false;
    doUninstallHotkeys();
  }

  public static void initHotkeys() {
    
    if (!Win32Libraries.isCharlesLibLoaded()) return;

    UserInterfaceConfiguration userInterfaceConfiguration = CharlesContext.getInstance().getConfiguration().getUserInterfaceConfiguration();
    if (userInterfaceConfiguration.isEnableHotkeys()) {
      enableHotkeys();
    }

    userInterfaceConfiguration.addPropertyChangeListener("enableHotkeys", new HotkeyPreferenceListener());
    
  }

  /**
   * No library check here; it is reached only after initHotkeys has passed that check.
   */
  static void enableHotkeys() {
    hotkeysInstalled = true;
    // Id 1 is Win+C and id 2 is Ctrl+Alt+Shift+C; the char 'C' widens to its int key code.
    registerHotkey(1, MOD_WIN, 'C');
    registerHotkey(2, MOD_ALT | MOD_CONTROL | MOD_SHIFT, 'C');
    try {
      installHotkeys(new ActivateOnHotkey());
    } catch (Exception e) {
      log.log(Level.WARNING, "Failed to start Win32HotkeyUtils: " + e.getMessage());
    }
  }
  
}

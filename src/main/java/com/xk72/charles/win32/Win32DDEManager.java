/*
 * Starts the session-opening and activation entry points by running their main methods through
 * ClassLauncher with its loader. Any Throwable is logged as SEVERE rather than thrown. execute
 * passes the filename as args[0]; activate ignores its filename and passes null arguments.
 */
package com.xk72.charles.win32;

import java.util.logging.Level;
import java.util.logging.Logger;

import com.xk72.lib.ClassLauncher;

public class Win32DDEManager {

  /**
   * Package-visible so Win32DDEManager$Execute logs load failures here too.
   */
  static final Logger log = Logger.getLogger("com.xk72.charles.win32.Win32DDEManager");

  public static void execute(String filename) {
    try {
      ClassLauncher.runMain(Win32DDEManager$Execute.class.getName(), new String[] {
          filename
      }, ClassLauncher.getLoader());

    }
    catch (Throwable t) {
      log.log(Level.SEVERE, "Win32DDEManager failed to execute: " + t, t);
    }
  }

  public static void activate(String filename) {
    try {
      ClassLauncher.runMain(Win32DDEManager$Activate.class.getName(), null, ClassLauncher.getLoader());
    }
    catch (Throwable t) {
      log.log(Level.SEVERE, "Win32DDEManager failed to activate: " + t, t);
    }
  }
}

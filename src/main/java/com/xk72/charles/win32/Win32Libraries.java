/*
 * Loads the jawt and charles_win32 native libraries once, during class initialisation, and records
 * whether each load worked; the other Win32 helpers check these flags before making native calls.
 * Loading is tried only on Windows with a display. Each library is tried on its own, so one
 * failing does not block the other.
 */
package com.xk72.charles.win32;

import java.awt.GraphicsEnvironment;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.xk72.charles.nativesupport.OperatingSystem;

public class Win32Libraries {

  private static final Logger log = Logger.getLogger("com.xk72.charles.win32.Win32Manager");

  private static boolean jawtLoaded;
  private static boolean charlesLoaded;
  
  static {
    
    if (OperatingSystem.isWindows() && !GraphicsEnvironment.isHeadless()) {
      try {
        // A failed load is logged as a warning, not thrown, so class initialisation still
        // completes and the flag reads false.
        System.loadLibrary("jawt");
        jawtLoaded = true;
      } catch (Throwable t) {
        log.log(Level.WARNING, t.toString(), t);
        jawtLoaded = false;
      }

      try {
        System.loadLibrary("charles_win32");
        charlesLoaded = true;
      } catch (Throwable t) {
        log.log(Level.WARNING, t.toString(), t);
        charlesLoaded = false;
      }
    } else {
      jawtLoaded = false;
      charlesLoaded = false;
    }

  }

  public static boolean isCharlesLibLoaded() {
    return charlesLoaded;
  }
  
  public static boolean isJawtLoaded() {
    return jawtLoaded;
  }

  
}

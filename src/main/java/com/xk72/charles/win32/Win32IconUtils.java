/*
 * Sets a window's icon through a native call, but only when both native libraries loaded. Native
 * failures are swallowed, so true means the call was attempted.
 */
package com.xk72.charles.win32;

import java.awt.Window;

public class Win32IconUtils {

    public static native void setIconX(Window window, String resourceName);
    
    public static boolean applyIcon(Window window) {
      if (!Win32Libraries.isCharlesLibLoaded()) return false;
      if (!Win32Libraries.isJawtLoaded()) return false;
      
      try {
        setIconX(window, "charles.ico");
      } catch (Throwable t) {
        
      }
      
      return true;
    }
  
}

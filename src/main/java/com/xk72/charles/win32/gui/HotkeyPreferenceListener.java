/*
 * Keeps the installed hotkeys in step with the enableHotkeys preference, uninstalling or enabling
 * them only when the new value differs from the installed flag.
 */
package com.xk72.charles.win32.gui;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class HotkeyPreferenceListener implements PropertyChangeListener {

  public void propertyChange(PropertyChangeEvent evt) {
    // The new value is cast to Boolean and unboxed, so it must be a non-null Boolean.
    if ((Boolean) evt.getNewValue() != Win32HotkeyUtils.hotkeysInstalled) {
     if (Win32HotkeyUtils.hotkeysInstalled) {
       Win32HotkeyUtils.uninstallHotkeys();
     } else {
       Win32HotkeyUtils.enableHotkeys();
     }
    }
  }

}

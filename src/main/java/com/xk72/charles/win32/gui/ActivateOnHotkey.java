/*
 * Brings the application forward on any hotkey, whichever id fired.
 */
package com.xk72.charles.win32.gui;

import com.renleto.CharlesContext;

class ActivateOnHotkey implements HotkeyListener {

  public void onHotkey(int hotkey) {
    CharlesContext.getInstance().activate();
  }

}

/*
 * GUI-side macOS hooks: installing system menu handlers, querying the hidden state, and requesting
 * the foreground.
 */
package com.xk72.charles.macos.gui;

import com.xk72.charles.gui.CharlesFrame;

public interface MacOSGUI {
    void installHandlers(CharlesFrame charlesFrame);
    boolean isHidden();
    void requestForeground2(boolean foreground);
}

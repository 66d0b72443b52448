/*
 * Startup step that applies the configured display font to the UI and then builds the main frame,
 * storing it on Main. The font is applied first, so the frame is constructed with that font
 * already in place.
 */
package com.xk72.charles.gui;

import com.renleto.CharlesContext;
import com.xk72.charles.config.UserInterfaceConfiguration;
import com.xk72.charles.gui.lib.UIUtils;

class FrameCreator implements Runnable {
    final CharlesContext context;
    final Main main;

    FrameCreator (Main main, CharlesContext context) {
        this.main = main;
        this.context = context;
    }

    @Override
    public void run () {
        UserInterfaceConfiguration c = context.getConfiguration().getUserInterfaceConfiguration();
        UIUtils.applyFont(c.getDisplayFont(), c.getDisplayFontSize());
        main.frame = new CharlesFrame(context);
    }
}

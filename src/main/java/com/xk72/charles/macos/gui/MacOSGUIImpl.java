/*
 * Extends the base integration with desktop handlers that route system menu, quit, foreground and
 * open-file events to the main frame. It also tracks whether the application is hidden.
 */
package com.xk72.charles.macos.gui;

import com.xk72.charles.gui.CharlesFrame;
import com.xk72.charles.macos.MacOSNative;

import java.awt.Desktop;
import java.util.logging.Logger;

public class MacOSGUIImpl extends com.xk72.charles.macos.MacOSImpl implements MacOSGUI {
    static final Logger LOGGER = Logger.getLogger("com.xk72.charles.macos.gui.MacOSGUIImpl");

    /**
     * Written by AppHiddenTracker on each hide or unhide event, and false until the first hide.
     */
    boolean hidden;

    public MacOSGUIImpl() {
        MacOSNative.beginAppNapActivity();
    }

    /**
     * Each call adds another hidden listener and another foreground listener. The About,
     * Preferences, Quit and open-file handlers instead replace any handler set before.
     */
    @Override
    public void installHandlers(final CharlesFrame charlesFrame) {
        // hidden
        Desktop.getDesktop().addAppEventListener(new AppHiddenTracker(this));

        // foreground
        Desktop.getDesktop().addAppEventListener(new AppForegroundHandler(this, charlesFrame));

        // about
        Desktop.getDesktop().setAboutHandler(new AboutHandlerAdapter(this, charlesFrame));

        // preferences
        Desktop.getDesktop().setPreferencesHandler(new PreferencesHandlerAdapter(this, charlesFrame));

        // quit
        Desktop.getDesktop().setQuitHandler(new QuitHandlerAdapter(this, charlesFrame));

        // open file
        Desktop.getDesktop().setOpenFileHandler(new OpenFilesHandlerAdapter(this));
    }

    @Override
    public void requestForeground2(boolean allWindows) {
        // The flag is passed to Desktop as its allWindows argument.
        Desktop.getDesktop().requestForeground(allWindows);
    }

    @Override
    public boolean isHidden() {
        return hidden;
    }
}

package com.xk72.charles.macos;

import java.awt.Window;

/**
 * Puts the window back in full screen, as it was when the program was last closed.
 */
class EnterFullScreenTask implements Runnable {
    final MacOSImpl integration;
    final Window window;

    EnterFullScreenTask(MacOSImpl integration, Window window) {
        this.integration = integration;
        this.window = window;
    }

    @Override
    public void run() {
        // toggleFullScreen flips the current state, so this must run only while the window is not
        // yet full screen.
        integration.toggleFullScreen(window);
    }
}

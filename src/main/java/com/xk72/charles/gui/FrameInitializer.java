/*
 * Initializes the frame stored on Main, then starts watching font settings and shows the startup
 * status.
 */
package com.xk72.charles.gui;

import com.renleto.CharlesContext;

class FrameInitializer implements Runnable {
    final CharlesContext context;
    final Main main;

    FrameInitializer (Main main, CharlesContext context) {
        this.main = main;
        this.context = context;
    }

    @Override
    public void run () {
        // main.frame must already be set, so this step runs after the frame creator.
        main.frame.init();

        context.getConfiguration().addPropertyChangeListener("userInterfaceConfiguration", new FontChangeListener(this));
        main.displayStatus(context);
    }
}

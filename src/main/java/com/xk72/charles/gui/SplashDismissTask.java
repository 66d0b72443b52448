/*
 * Runs the splash window's delay step, closes the window, then hands the follow-up task to the
 * Swing event thread. The task is queued only after close returns.
 */
package com.xk72.charles.gui;

import javax.swing.SwingUtilities;

class SplashDismissTask implements Runnable {
    final SplashWindow splash;
    final Runnable task;

    SplashDismissTask (SplashWindow splash, Runnable task) {
        this.splash = splash;
        this.task = task;
    }

    @Override
    public void run () {
        splash.executeDelay();
        splash.close();
        SwingUtilities.invokeLater(task);
    }
}

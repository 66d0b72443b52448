/*
 * Shows the shareware status on the given splash window, then sets that window's delay to 10.
 */
package com.xk72.charles.gui;

class SharewareStatusDisplayer implements Runnable {
    final SplashWindow wnd;
    final Main main;

    SharewareStatusDisplayer (Main main, SplashWindow wnd) {
        this.main = main;
        this.wnd = wnd;
    }

    @Override
    public void run () {
        wnd.showSharewareStatus();
        wnd.setDelay(10 * 1);
    }
}

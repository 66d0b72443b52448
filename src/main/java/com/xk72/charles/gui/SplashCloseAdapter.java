/*
 * Closes the splash window whenever a mouse release event reaches this adapter, so a click can
 * dismiss it.
 */
package com.xk72.charles.gui;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class SplashCloseAdapter extends MouseAdapter {
    final SplashWindow splash;

    SplashCloseAdapter (SplashWindow splash) {
        this.splash = splash;
    }

    @Override
    public void mouseReleased (MouseEvent e) {
        splash.close();
    }
}

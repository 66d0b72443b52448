/*
 * Watches an AWT image until it is fully loaded, fails or is aborted, then sets a flag and wakes a
 * thread waiting on this object.
 */
package com.xk72.lib;

import java.awt.Image;
import java.awt.image.ImageObserver;

public class ImageLoadObserver implements ImageObserver {
    boolean loaded = false;

    public synchronized boolean imageUpdate(Image img, int infoflags,
                                            int x, int y, int width, int height) {
        if ((infoflags & ImageObserver.ALLBITS) == 0 &&
            (infoflags & ImageObserver.ERROR) == 0 &&
            (infoflags & ImageObserver.ABORT) == 0) {
            return true;
        } else {
            loaded = true;
            notify();
            // False tells AWT this observer needs no more updates.
            return false;
        }
    }

    public boolean isLoaded() {
        return loaded;
    }
}

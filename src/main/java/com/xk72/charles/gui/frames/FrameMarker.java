package com.xk72.charles.gui.frames;

/**
 * Marker interface.
 */
public interface FrameMarker {
}

package com.xk72.charles.gui;

/**
 * Thrown by CharlesFrame.getFrame when there is no main window (headless runs).
 */
public class NoCharlesFrameException extends Exception {
    /**
     * Carries only a fixed message and no cause.
     */
    public NoCharlesFrameException() {
        super("No main frame");
    }
}

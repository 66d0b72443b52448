package com.renleto;

/**
 * Asked before the program exits; any listener may refuse.
 */
public interface ExitListener {

    /**
     * @param force the exit goes ahead whatever is pending, for example unsaved work
     * @return true if the program may exit now
     */
    boolean canExit(boolean force);
}

package com.renleto;

/**
 * Checks if program termination can be permitted with respect to current state.
 */
public interface TerminationCheck {

    /**
     * Returns <code>true</code> when termination can be permitted.
     * @return permit termination
     */
    public boolean canTerminate();
}

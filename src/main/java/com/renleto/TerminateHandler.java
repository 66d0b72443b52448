package com.renleto;

import java.lang.reflect.InvocationTargetException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;

/**
 * Answers a TERM or INT signal by exiting the context on the event thread, so the system proxies
 * are turned off and the settings saved first.
 */
class TerminateHandler implements TerminationCheck {

    private static final Logger LOG = Logger.getLogger("com.xk72.charles.Termination");

    final CharlesContext context;

    TerminateHandler(CharlesContext context) {
        this.context = context;
    }

    /**
     * True only if the exit did not happen, so the signal's own handler ends the program.
     */
    @Override
    public boolean canTerminate() {
        // A one-element array lets the task on the event thread hand back its answer. It stays
        // false if the task throws or the wait is interrupted.
        boolean[] result = new boolean[1];
        try {
            // Blocks this thread until the exit task has run. Swing throws an Error if this is
            // called on the event thread itself.
            SwingUtilities.invokeAndWait(new ExitTask(this, result));
        } catch (InvocationTargetException | InterruptedException e) {
            LOG.log(Level.WARNING, "Failed to exit on signal: " + e, e);
        }
        return result[0];
    }
}

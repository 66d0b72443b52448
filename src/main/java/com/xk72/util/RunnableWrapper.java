/*
 * Wraps a task so that any RuntimeException or Error it throws is logged at SEVERE, with its stack
 * trace, under the BackgroundExecutor logger name. toString passes through to the task.
 */
package com.xk72.util;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Logs what a background task throws, which the executor would otherwise lose.
 */
class RunnableWrapper implements Runnable {
    private static final Logger LOG = Logger.getLogger("com.xk72.util.BackgroundExecutor");

    private final Runnable task;

    private RunnableWrapper(Runnable task) {
        this.task = task;
    }

    static Runnable wrap(Runnable task) {
        return new RunnableWrapper(task);
    }

    @Override
    public void run() {
        try {
            task.run();
        } catch (RuntimeException | Error e) {
            LOG.log(Level.SEVERE, "Background task failed: " + e, e);
            // Rethrown unchanged, so the caller still sees the failure after it is logged.
            throw e;
        }
    }

    @Override
    public String toString() {
        return task.toString();
    }
}

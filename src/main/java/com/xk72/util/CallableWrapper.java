package com.xk72.util;

import java.util.concurrent.Callable;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Logs what a background task throws unchecked; checked exceptions reach the caller through the
 * Future as usual.
 */
class CallableWrapper<T> implements Callable<T> {
    /**
     * Uses the same logger name as RunnableWrapper.
     */
    private static final Logger LOG = Logger.getLogger("com.xk72.util.BackgroundExecutor");

    private final Callable<T> task;

    private CallableWrapper(Callable<T> task) {
        this.task = task;
    }

    static <T> Callable<T> wrap(Callable<T> task) {
        return new CallableWrapper<T>(task);
    }

    @Override
    public T call() throws Exception {
        try {
            return task.call();
        } catch (RuntimeException | Error e) {
            LOG.log(Level.SEVERE, "Background task failed: " + e, e);
            throw e;
        }
    }
}

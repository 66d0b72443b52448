/*
 * Waits up to seven days for the repeat executor to terminate, then closes the shared
 * RepeatContext. The context is closed even on interrupt or timeout.
 */
package com.xk72.charles.repeat;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

class ShutdownWaiter implements Runnable {
    private final ExecutorService executor;
    private final RepeatContext context;
    final RepeatRunner task;

    ShutdownWaiter(RepeatRunner task,
                   ExecutorService executor,
                   RepeatContext context) {
        this.task = task;
        this.executor = executor;
        this.context = context;
    }

    @Override
    public void run() {
        try {
            executor.awaitTermination(7, TimeUnit.DAYS);
        } catch (InterruptedException e) {
            // ignore
        }
        context.close();
    }
}

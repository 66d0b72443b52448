package com.xk72.util;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Numbers the background threads, so they can be told apart in thread dumps and logs.
 */
class NamedThreadFactory implements ThreadFactory {
    private final AtomicInteger count = new AtomicInteger();

    @Override
    public Thread newThread(Runnable r) {
        // Numbers start at 1 for each factory. The threads are daemons only if the creating thread
        // is.
        return new Thread(r, "Background " + count.incrementAndGet());
    }
}

package com.xk72.throttle;

/**
 * A LatentTask is a single action executed by a LatentExecutor, possibly after a delay. Tasks are linked
 * into the executor's queue and free list.
 */
public abstract class LatentTask<T extends LatentTask<T>> {

    /**
     * deadline is absolute milliseconds, -1 while free; next links the queue or free list; cost is
     * the bytes counted.
     */
    long deadline = -1;
    T next = null;
    int cost = 0;

    public abstract void execute() throws LatentExecutor.FatalException;

}

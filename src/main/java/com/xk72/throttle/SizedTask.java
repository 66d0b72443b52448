/*
 * Gives LatentExecutor a task's byte cost, and a way to drop its buffer.
 */
package com.xk72.throttle;

public interface SizedTask {
    int size();

    void release();
}

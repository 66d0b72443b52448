package com.xk72.throttle;

/**
 * A TaskFactory creates Task objects. This is usually done when there are no available objects for the executor,
 * and the factory should 'new' a task.
 */
public interface TaskFactory<T extends LatentTask<T>> {

    /**
     * Called when the free list is empty; each call must return a distinct task.
     */
    T createTask();

}

package com.xk72.throttle;

import com.xk72.util.BackgroundExecutor;

/**
 * A LatentExecutor performs submitted tasks sequentially, delaying them as the throttle
 * requires. Executed tasks are kept in a free list for reuse.
 */
public class LatentExecutor<T extends LatentTask<T>> implements Runnable {

    /**
     * At most 256 idle tasks are kept for reuse.
     */
    private static final int MAX_TASKS = 256;

    private final BandwidthThrottle throttle;
    private final TaskFactory<T> factory;

    // free list of reusable tasks
    private T freeTasks;
    /**
     * freeBytes plus queuedBytes is kept within maxBytes when tasks are recycled.
     */
    private int freeCount = 0;
    private int freeBytes = 0;

    // queue of pending tasks
    private T queueHead;
    private T queueTail;
    private int queuedBytes = 0;
    /**
     * Guarded by this monitor; true while a background runner owns the queue.
     */
    private boolean running = false;
    private volatile boolean cancelled = false;
    private volatile Throwable failure;

    private final int maxBytes;

    public LatentExecutor(BandwidthThrottle throttle, TaskFactory<T> factory) {
        this(throttle, factory, Integer.MAX_VALUE);
    }

    public LatentExecutor(BandwidthThrottle throttle, TaskFactory<T> factory, int maxBufferSize) {
        this.throttle = throttle;
        this.factory = factory;

        this.maxBytes = maxBufferSize;
    }

    public void cancel() {
        cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public Throwable getFailure() {
        return failure;
    }

    public synchronized boolean isRunning() {
        return running;
    }

    public synchronized void awaitIdle() throws InterruptedException {
        while (running) {
            wait();
        }
    }

    /**
     * Try to acquire a task. If the executor is not running and there is no throttle or no delay, this returns
     * null so the caller can act directly. Otherwise, this returns a task.
     */
    public synchronized T tryAcquireTask() {
        // Returns a task whenever a runner is active, so direct writes never overtake queued ones.
        if (!isRunning() && (throttle == null || throttle.getAvailable() <= 0)) return null;
        return acquireTask();
    }

    /**
     * Acquire a task. If no free tasks are available, this method creates a new one.
     */
    public synchronized T acquireTask() {
        if (freeTasks == null) return factory.createTask();

        T task = freeTasks;
        freeTasks = task.next;
        task.next = null;
        freeCount--;
        freeBytes -= task.cost;
        return task;
    }

    /**
     * Return an executed task to the free list.
     */
    private synchronized void recycle(T task) {
        // Extra tasks beyond the free-list limit are left for garbage collection.
        if (freeCount >= MAX_TASKS) return;

        int cost = task.cost;
        // Over the byte cap, a SizedTask releases its buffer and is re-costed; a released
        // WriteChunkTask counts 1. Otherwise the task is dropped.
        if (freeBytes + cost + queuedBytes > maxBytes) {
            if (!(task instanceof SizedTask)) return;
            SizedTask sized = (SizedTask) task;
            sized.release();
            cost = sized.size();
            if (freeBytes + cost + queuedBytes > maxBytes) return;
        }

        freeCount++;
        freeBytes += cost;

        // cost records the size actually kept, which acquireTask later subtracts.
        task.deadline = -1;
        task.cost = cost;
        task.next = freeTasks;
        freeTasks = task;
    }

    /**
     * The submit method performs the task if there is no queue (running false) and the throttle reports no delay.
     * Otherwise, it enqueues the task. If the task failed during execution, the executor is cancelled and the failure
     * is stored for later analysis.
     */
    public void submit(T task) throws ExecutorCancelledException {
        // Once cancelled, every submit fails with the stored failure, which is null after a plain
        // cancel().
        if (cancelled) throw new ExecutorCancelledException(failure);

        long delay = (throttle == null ? 0 : throttle.getAvailable());
        // Runs inline on the caller's thread only when nothing is queued and there is no delay.
        if (!isRunning() && delay <= 0) {
            runTask(task);
        } else {
            enqueueWithDelay(task, delay);
        }
    }

    private void runTask(T task) {
        try {
            task.execute();
        } catch (FatalException e) {
            cancelled = true;
            failure = e.getCause();
        } finally {
            recycle(task);
        }
    }

    /**
     * Queue the task to run after the delay, starting the background runner if it is idle.
     */
    private synchronized void enqueueWithDelay(T task, long delay) {
        // The deadline is absolute milliseconds. cost is the task's size, or 1 if unsized; a
        // WriteChunkTask with a 4096-byte buffer costs 4096.
        task.deadline = System.currentTimeMillis() + delay;
        task.next = null;
        task.cost = task instanceof SizedTask ? ((SizedTask) task).size() : 1;

        try {
            // Blocks the submitting thread until the queued bytes leave room for this task.
            while (queuedBytes > 0 && queuedBytes + task.cost > this.maxBytes) {
                this.wait();
            }
        } catch (InterruptedException ex) {
            // should not happen
        }

        queuedBytes += task.cost;

        if (queueTail == null) {
            queueHead = task;
        } else {
            queueTail.next = task;
        }
        queueTail = task;

        // Only one runner exists at a time. A cancelled executor queues the task without starting
        // a runner.
        if (cancelled || running) return;

        running = true;
        BackgroundExecutor.execute(this);
    }

    /**
     * Dequeue the next task or return null if none are available.
     */
    private synchronized T dequeue() {
        T task = queueHead;
        if (task != null) {
            queueHead = task.next;
            task.next = null;
            queuedBytes -= task.cost;
        }
        if (queueHead == null) {
            queueTail = null;
        }

        return task;
    }

    /**
     * Dequeue tasks and run them when their deadline is reached. If no task is available, exit. If the executor
     * has been cancelled, the queue is emptied.
     */
    @Override
    public void run() {
        try {
            for (;;) {
                if (cancelled) {
                    break;
                }

                T task = dequeue();
                if (task == null) {
                    break;
                }

                // Deadlines were fixed at enqueue, so a task queued behind a slow one may run
                // without sleeping.
                long sleep = task.deadline - System.currentTimeMillis();
                if (sleep > 0) {
                    try {
                        Thread.sleep(sleep);
                    } catch (InterruptedException ex) {
                    }
                }

                // A task dequeued after cancellation is dropped without being run or recycled.
                if (!cancelled) {
                    runTask(task);
                }
            }
        } finally {
            if (cancelled) {
                queueHead = queueTail = null;
                queuedBytes = 0;
            }

            // Wakes awaitIdle callers and submitters blocked on the byte cap.
            synchronized (this) {
                running = false;
                notifyAll();
            }
        }
    }

    /**
     * Carries the cause of the failure that cancelled the executor.
     */
    public static class ExecutorCancelledException extends Exception {
        public ExecutorCancelledException(Throwable cause) {
            super(cause);
        }
    }

    /**
     * Thrown by a task to cancel the executor; only its cause is kept.
     */
    public static class FatalException extends Exception {
        public FatalException(Throwable cause) {
            super(cause);
        }
    }

}

/*
 * Delays writes to a wrapped stream according to a BandwidthThrottle, passing them straight
 * through while the executor is idle and the throttle reports no delay. Otherwise each byte,
 * buffer or flush becomes a WriteChunkTask submitted to a LatentExecutor, which queues it, holding
 * at most MAX_BUFFER queued bytes, and runs it on a background thread once its delay has passed.
 * While tasks are queued, later calls also go through the executor, so output keeps its order.
 * After a queued write fails, the executor is cancelled and later submits throw, rethrown here as
 * an IOException with the stored cause.
 */
package com.xk72.throttle;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Wraps another output stream and queues bytes written to satisfy a
 * required rate of data transfer.
 */
public class LatencyOutputStream extends OutputStream {

    public enum Action {
        FLUSH, BYTE, BUFFER
    }

    private static final int MAX_BUFFER = 3706880;

    private final OutputStream out;
    private final LatentExecutor<WriteChunkTask> executor;
    private boolean flushPending = false;

    public LatencyOutputStream(BandwidthThrottle throttle, OutputStream out) {
        this.out = out;

        executor = new LatentExecutor<>(throttle, () -> new WriteChunkTask(LatencyOutputStream.this.out), MAX_BUFFER);
    }

    /**
     * Write the byte directly, or queue it behind the pending writes.
     */
    @Override
    public void write(int b) throws IOException {
        // Any output clears the flag, so the next flush is sent again.
        flushPending = false;
        WriteChunkTask task = executor.tryAcquireTask();
        // Null means the executor is idle and the throttle asks no delay, so writing directly
        // cannot overtake queued output.
        if (task == null) {
            out.write(b);
        } else {
            task.setByte(b);
            try {
                executor.submit(task);
            } catch (LatentExecutor.ExecutorCancelledException ex) {
                throw new IOException(ex.getCause());
            }
        }
    }

    @Override
    public void write(byte[] b) throws IOException {
        write(b, 0, b.length);
    }

    /**
     * Write the bytes directly, or queue a copy of them behind the pending writes.
     */
    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        flushPending = false;
        WriteChunkTask task = executor.tryAcquireTask();
        if (task == null) {
            out.write(b, off, len);
        } else {
            task.setBuffer(b, off, len);
            try {
                executor.submit(task);
            } catch (LatentExecutor.ExecutorCancelledException ex) {
                throw new IOException(ex.getCause());
            }
        }
    }

    /**
     * Ignore multiple flush operations without interleaved output.
     */
    @Override
    public void flush() throws IOException {
        if (!flushPending) {
            flushPending = true;
            WriteChunkTask task = executor.tryAcquireTask();
            if (task == null) {
                out.flush();
            } else {
                task.requestFlush();
                try {
                    executor.submit(task);
                } catch (LatentExecutor.ExecutorCancelledException ex) {
                    throw new IOException(ex.getCause());
                }
            }
        }
    }

    @Override
    public void close() throws IOException {
        // Waits for the background runner to drain the queued writes before cancelling, so close
        // drops no buffered output; an interrupt skips the wait.
        try {
            executor.awaitIdle();
        } catch (InterruptedException ex) {
            // should never happen
        }

        executor.cancel();
        out.close();
    }
}

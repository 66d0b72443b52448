package com.xk72.throttle;

import java.io.IOException;
import java.io.InterruptedIOException;

/**
 * The ReaderTask class loops reading chunks from the source and submitting them to the executor
 * until the end of the stream or a failure.
 */
class ReaderTask implements Runnable {

    final ThrottledStreamFilter stream;

    ReaderTask(ThrottledStreamFilter stream) {
        this.stream = stream;
    }

    @Override
    public void run() {
        try {
            for (;;) {
                ReadChunkTask task = stream.executor.acquireTask();
                try {
                    int read = task.readFrom(stream.source);
                    // The end-of-stream chunk is submitted too, so the pipe closes in order behind
                    // the data.
                    stream.executor.submit(task);

                    if (read < 0) return;
                } catch (LatentExecutor.ExecutorCancelledException ex) {
                    return;
                } catch (InterruptedIOException ex) {
                    // A read timeout is passed to the pipe's readers, and reading continues.
                    stream.pipe.timeoutReads();
                } catch (IOException ex) {
                    stream.pipe.setWriteError(ex);
                    return;
                }
            }
        } finally {
            // Always signals close(), which waits on reading.
            stream.onReaderFinished();
        }
    }
}

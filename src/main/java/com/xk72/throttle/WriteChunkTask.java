package com.xk72.throttle;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A WriteChunkTask performs a write action on an OutputStream. It may be used to pump arbitrary data to an external target such
 * as a socket connection, but the sender should not allow the task executor to stall.
 */
class WriteChunkTask extends LatentTask<WriteChunkTask> implements SizedTask {

    private final OutputStream target;

    private LatencyOutputStream.Action action;
    private int value;
    private byte[] buffer;

    public WriteChunkTask(OutputStream target) {
        this.target = target;
    }

    @Override
    public int size() {
        // Cost is the buffer's capacity. A recycled task used for a byte or flush still counts any
        // buffer it kept.
        return (buffer == null ? 1 : buffer.length);
    }

    @Override
    public void release() {
        // With the buffer gone, recycle can keep the task at cost 1.
        buffer = null;
    }

    @Override
    public void execute() throws LatentExecutor.FatalException {
        try {
            switch (action) {
                case FLUSH:
                    target.flush();
                    break;
                case BYTE:
                    target.write(value);
                    break;
                case BUFFER:
                    // value holds the length for BUFFER and the byte itself for BYTE.
                    target.write(buffer, 0, value);
                    break;
            }
        } catch (IOException ex) {
            throw new LatentExecutor.FatalException(ex);
        }
    }

    public void requestFlush() {
        this.action = LatencyOutputStream.Action.FLUSH;
    }

    public void setByte(int b) {
        this.action = LatencyOutputStream.Action.BYTE;
        this.value = b;
    }

    public void setBuffer(byte[] b, int off, int len) {
        this.action = LatencyOutputStream.Action.BUFFER;
        this.value = len;

        // the buffer always holds at least len, but there is a side effect of the
        // Java OutputStream interface: you can change the contents of the array the
        // moment the call has returned. This arises because it is assumed that writes
        // are nearly-instantaneous or blocking, but the Stream API does not specify a blocking
        // operation. Therefore, a copy must be performed.
        if (buffer == null || buffer.length < len) {
            // The buffer is reused when large enough. A 100-byte buffer serves a 60-byte write; a
            // 200-byte write replaces it.
            buffer = new byte[len];
        }

        System.arraycopy(b, off, buffer,0, len);
    }
}

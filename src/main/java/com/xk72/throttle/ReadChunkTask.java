package com.xk72.throttle;

import com.xk72.proxy.io.PipeInputStream;

import java.io.IOException;
import java.io.InputStream;

/**
 * A ReadChunkTask writes the bytes it read into a pipe. A negative count marks the end of the
 * stream and closes the pipe's write side.
 */
class ReadChunkTask extends LatentTask<ReadChunkTask> implements SizedTask {

    private final PipeInputStream pipe;
    /**
     * size() reports the full 28960 bytes, so each chunk costs that against the executor cap
     * whatever was read.
     */
    private final byte[] data = new byte[28960];

    private int count = 0;

    public ReadChunkTask(PipeInputStream pipe) {
        this.pipe = pipe;
    }

    @Override
    public int size() {
        return data.length;
    }

    @Override
    public void release() {
        // this buffer isn't released
    }

    public int readFrom(InputStream in) throws IOException {
        count = in.read(data);
        return count;
    }

    @Override
    public void execute() throws LatentExecutor.FatalException {
        if (count < 0) {
            pipe.closeWrite();
        } else if (count > 0) {
            try {
                pipe.write(data, 0, count);
            } catch (IOException e) {
                throw new LatentExecutor.FatalException(e);
            }
        }
    }
}

package com.xk72.throttle;

import com.xk72.proxy.io.PipeInputStream;
import com.xk72.util.BackgroundExecutor;

import java.io.IOException;
import java.io.InputStream;

/**
 * A ThrottledStreamFilter wraps an InputStream, reading it on a background thread and
 * passing the data to readers through a pipe as the throttle allows.
 */
public class ThrottledStreamFilter extends InputStream {

	final InputStream source;
	final LatentExecutor<ReadChunkTask> executor;
	/**
	 * Pipe capacity matches one ReadChunkTask buffer.
	 */
	final PipeInputStream pipe = new PipeInputStream(28960);

	private volatile boolean reading = true;
	private final Runnable reader = new ReaderTask(this);

	private static final int MAX_BUFFERED = 3706880;

	public ThrottledStreamFilter(BandwidthThrottle throttle, InputStream source) {
		this.source = source;
		// The reader fills tasks on a background thread. The executor writes them into the pipe as
		// the throttle allows.
		this.executor = new LatentExecutor<>(throttle, () -> new ReadChunkTask(pipe), MAX_BUFFERED);

		BackgroundExecutor.execute(reader);
	}

	@Override
	public int read() {
		return pipe.read();
	}

	@Override
	public int read(byte[] b) {
		return pipe.read(b, 0, b.length);
	}

	@Override
	public int read(byte[] b, int offset, int length) {
		return pipe.read(b, offset, length);
	}

	@Override
	public int available() {
		return pipe.available();
	}

	@Override
	public void close() throws IOException {
		// Closing the source first lets the reader loop finish. Then queued chunks drain before
		// the write side closes.
		source.close();

		// wait for the reader and the queued chunks to finish before closing the pipe
		try {
			synchronized (this) {
				while (reading) {
					wait();
				}
			}
			executor.awaitIdle();
		} catch (InterruptedException ex) {
		}
		executor.cancel();
		// Closed last, so pipe readers see end of data only after every queued chunk.
		pipe.closeWrite();
	}

	@Override
	public boolean markSupported() {
		return false;
	}

	/**
	 * True while the background reader is still taking data from the source.
	 */
	public boolean isFinished() {
		return reading;
	}

	final synchronized void onReaderFinished() {
		reading = false;
		notifyAll();
	}
}

package com.xk72.proxy.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.SocketTimeoutException;

/**
 * This class is an InputStream fed by writes into a growable ring buffer; reads block until data arrives.
 *
 */
public class PipeInputStream extends InputStream {

	private boolean writeClosed = false; // true if write end closed
	private volatile boolean closed = false; // true if read end closed
	private IOException writeError = null; // a write-end error

	// The buffer
	private byte[] buffer;
	/**
	 * writeIndex -1 means empty. When writeIndex equals readIndex and is not negative, the buffer
	 * is full. Reads take bytes from readIndex.
	 */
	private int writeIndex = -1, readIndex = 0;
	/**
	 * readCount numbers each read() call. readTimeout holds the count at the last timeoutReads, so
	 * reads numbered at or below it time out.
	 */
	private long readCount = 0, readTimeout = -1;

	/**
	 * Constructor.
	 *
	 */
	public PipeInputStream(int size) {
		// size must be at least 1, because growth doubles the length.
		buffer = new byte[size];
	}

	/**
	 * Write into the pipe.
	 */
	public synchronized void write(byte[] b, int off, int len) throws IOException {

		if (this.writeError != null)
			throw new IOException("Pipe waiting to clear exception", writeError);

		if (writeClosed || closed)
			throw new IOException("Pipe closed");

		// Writes never block; the buffer grows instead.
		for (int written = 0; written < len;) {

			// If no space, we have to expand
			if (writeIndex == readIndex) {

				// Grow the buffer
				byte[] newBuffer = new byte[buffer.length * 2];

				// Copy all the data from the existing buffer
				// First copy from zero to writeIndex
				System.arraycopy(buffer, 0, newBuffer, 0, writeIndex);

				// Now copy data between readIndex and end
				int endChunkLength = buffer.length - readIndex;
				// For example, length 8 and full at index 5: bytes 0 to 5 keep their place, and 5
				// to 8 move to 13 to 16. readIndex becomes 13, so order is kept and 5 to 13 is
				// free.
				int newReadIndex = newBuffer.length - endChunkLength;

				System.arraycopy(buffer, readIndex, newBuffer, newReadIndex, endChunkLength);
				readIndex = newReadIndex;
				assert readIndex > writeIndex;

				this.buffer = newBuffer;
			}

			// Free space!
			// The amount we write is no more than the amount of free space nor the amount
			// that remains to write
			int writeNow = 0;

			if (writeIndex < 0) {
				// The buffer is currently empty
				writeIndex = readIndex = 0;
				// When empty, both indexes reset to 0 so the whole array is free.
				writeNow = buffer.length;
			} else if (readIndex < writeIndex) {
				// Write room from writeIndex to end
				writeNow = buffer.length - writeIndex;
			} else if (writeIndex < readIndex) {
				// Write room from writeIndex to readIndex
				writeNow = readIndex - writeIndex;
			}

			if (writeNow > len - written)
				writeNow = len - written;

			// Now copy the data into our buffer
			System.arraycopy(b, off + written, buffer, writeIndex, writeNow);

			// Was that all of it?
			written += writeNow;
			// Wrapping to 0 can make writeIndex equal readIndex, which marks full and triggers
			// growth on the next pass.
			writeIndex += writeNow;

			// If we reached the end of the buffer, start at 0
			if (writeIndex >= buffer.length)
				writeIndex = 0;

		}

		// Tell all waiters we're ready
		notifyAll();
	}

	/**
	 * Set a write-end error.
	 */
	public synchronized void setWriteError(IOException e) {
		this.writeError = e;
	}

	/**
	 * Forces all reads that are blocking to timeout.
	 */
	public synchronized void timeoutReads() {
		// Only reads already begun time out; reads started afterwards get a higher number and wait
		// normally.
		readTimeout = readCount;
		notifyAll();
	}

	/**
	 * Close write end - defaults to not closed
	 */
	public synchronized void closeWrite() {
		writeClosed = true;
		notifyAll();
	}

	/**
	 * Closes the read end, terminating multiple threads
	 */
	public synchronized void close() {
		this.closed = true;
		// Discards any buffered data along with waking readers.
		this.writeIndex = -1;
		notifyAll();
	}

	/**
	 * Calculates how much is available.
	 */
	public synchronized int available() {
		// The full state reports the whole array length.
		if (writeIndex < 0)
			return 0;
		else if (writeIndex == readIndex)
			return buffer.length;
		else if (writeIndex > readIndex)
			return writeIndex - readIndex;
		else
			return writeIndex + buffer.length - readIndex;
	}

	/*
	 * This method is executed while synchronized, but will free the lock whilst blocking
	 */
	public synchronized int read() {

		// We are about to read
		readCount++;
		long thisReadCount = this.readCount;

		// These checks run only while empty, so buffered data is still returned after closeWrite
		// or setWriteError.
		while (writeIndex < 0) {

			if (closed)
				throw sneakyThrow(new IOException("Pipe closed"));

			if (writeError != null)
				throw sneakyThrow(writeError);

			if (writeClosed)
				return -1;

			// Special test to see if we are timing out
			if (this.readTimeout >= thisReadCount) {
				// sneakyThrow lets checked exceptions escape from read(), which declares none.
				throw sneakyThrow(new SocketTimeoutException());
			}

			try {
				wait();
			} catch (InterruptedException e) {
				throw sneakyThrow(new InterruptedIOException());
			}
		}

		// Something to read

		int b = buffer[readIndex++] & 0xff;
		if (readIndex >= buffer.length)
			readIndex = 0;

		// Taking the last byte returns the pipe to the empty state.
		if (writeIndex == readIndex)
			writeIndex = -1;

		return b;
	}

	/*
	 * Blocks until one byte can be read, then copies whatever else is already buffered.
	 */
	public synchronized int read(byte[] b, int off, int len) {

		// Check for null buffer
		if (b == null) {
			throw new NullPointerException();
		} else if (off < 0 || len < 0 || len > b.length - off) {
			throw new IndexOutOfBoundsException();
		} else if (len == 0) {
			return 0;
		}

		int c = read();
		if (c < 0) {
			return -1;
		}
		b[off] = (byte) c; // we got one byte

		int i;
		// Copies only what is already buffered and never waits; each pass takes one contiguous
		// run.
		for (i = 1; writeIndex >= 0 && i < len;) {

			// How much to copy
			int copy;

			// When full (writeIndex equals readIndex), the run goes from readIndex to the array
			// end.
			if (writeIndex > readIndex)
				copy = writeIndex - readIndex;
			else
				copy = buffer.length - readIndex;

			if (copy > len - i)
				copy = len - i;

			// Perform the copy
			System.arraycopy(buffer, readIndex, b, off + i, copy);
			i += copy;
			readIndex += copy;

			if (readIndex >= buffer.length)
				readIndex = 0;

			if (writeIndex == readIndex)
				writeIndex = -1;
		}
		return i;
	}

	/*
	 * Throws a checked exception from a method that does not declare it.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
		// The cast is unchecked after erasure; the return type lets callers write "throw
		// sneakyThrow(...)".
		throw (T) t;
	}
}

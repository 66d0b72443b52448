/*
 * Copies one input stream to one output stream on a background thread until end of stream, an
 * IOException or stop. The copy thread updates the volatile byte count, activity time and state
 * flags that other threads poll; awaitFinished waits on the monitor that run notifies when it
 * ends, while awaitIdle and throttle sleep and poll the activity time. A read or write error is
 * kept for getError instead of thrown.
 */
package com.xk72.proxy.io;

import com.xk72.util.BackgroundExecutor;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

public class StreamCopier implements Runnable {
    private static final Logger LOG = Logger.getLogger("com.xk72.proxy.io.StreamCopier");
    private static final int BUFFER_SIZE = 28960;
    private final InputStream inputStream;
    private final OutputStream outputStream;
    private volatile IOException error;
    private volatile int bytesCopied;
    private volatile boolean running;
    private volatile boolean finished;
    private volatile long lastActivityTime;

    public StreamCopier(InputStream inputStream, OutputStream outputStream) {
        this.inputStream = inputStream;
        this.outputStream = outputStream;
    }

    /**
     * Flags are set before handing off, so isActive is already true when start returns.
     */
    public synchronized void start() {
        this.running = true;
        this.finished = false;
        BackgroundExecutor.execute(this);
    }

    @Override
    public void run() {
        try {
            if (LOG.isLoggable(Level.FINEST)) {
                LOG.finest(this + " starting");
            }
            byte[] buffer = new byte[28960];
            this.lastActivityTime = System.currentTimeMillis();
            this.bytesCopied = 0;
            while (this.running) {
                int numBytes = this.inputStream.read(buffer, 0, buffer.length);
                // A short read or nothing available means the sender has paused, so the output is
                // flushed instead of left buffered.
                boolean maybeFlush = numBytes < buffer.length || this.inputStream.available() == 0;
                if (numBytes < 0) break;
                if (LOG.isLoggable(Level.FINEST)) {
                    LOG.finest(this + " READ: " + numBytes + ": " + new String(buffer, 0, numBytes));
                }
                this.outputStream.write(buffer, 0, numBytes);
                this.bytesCopied += numBytes;
                if (maybeFlush) {
                    this.outputStream.flush();
                }
                // Runs on the copy thread after each write, with the running total.
                this.onData(buffer, numBytes, this.bytesCopied);
                this.lastActivityTime = System.currentTimeMillis();
            }
        }
        catch (IOException e) {
            this.error = e;
        }
        finally {
            try {
                this.outputStream.flush();
            }
            catch (IOException e) {
                // ignored, the copy is over anyway
            }
            finally {
                synchronized (this) {
                    this.running = false;
                    this.finished = true;
                    this.notifyAll();
                    if (LOG.isLoggable(Level.FINEST)) {
                        LOG.finest(this + " ended");
                    }
                }
            }
        }
    }

    public void stop() {
        // The flag is checked only between reads, so a read already blocked continues, and its
        // data is still written.
        this.running = false;
    }

    /**
     * Only run's finally sets finished, so this must follow start or it waits indefinitely.
     */
    public void awaitFinished() throws InterruptedException {
        synchronized (this) {
            while (this.isActive()) {
                this.wait();
            }
        }
    }

    /**
     * Sleeps until nothing has been copied for timeToWaitMillis: with 500 asked and 200 idle it
     * sleeps 300 and checks again. Stopping or an interrupt ends it early.
     */
    public long awaitIdle(long timeToWaitMillis) {
        try {
            while (this.running) {
                long idleTime = this.idleTime();
                if (idleTime >= timeToWaitMillis) {
                    return this.lastActivityTime;
                }
                Thread.sleep(timeToWaitMillis - idleTime);
            }
        }
        catch (InterruptedException e) {
            // empty catch block
        }
        return this.lastActivityTime;
    }

    /**
     * Waits in steps of interval until the last activity time reaches until, then until the copy
     * has been quiet for interval; stopping or an interrupt ends it early.
     */
    public void throttle(long interval, long until) {
        try {
            while (this.running) {
                long idleTime = this.idleTime();
                if (this.lastActivityTime < until) {
                    Thread.sleep(interval);
                    continue;
                }
                if (idleTime >= interval) {
                    return;
                }
                Thread.sleep(interval - idleTime);
            }
        }
        catch (InterruptedException e) {
            // empty catch block
        }
    }

    private long idleTime() {
        return System.currentTimeMillis() - this.lastActivityTime;
    }

    public boolean isIdleSince(long sinceTime) {
        return this.lastActivityTime <= sinceTime;
    }

    protected void onData(byte[] buffer, int numBytes, int totalNumBytes) {
    }

    public boolean isActive() {
        return !this.finished;
    }

    public IOException getError() {
        return this.error;
    }

    public int getBytesCopied() {
        return this.bytesCopied;
    }
}

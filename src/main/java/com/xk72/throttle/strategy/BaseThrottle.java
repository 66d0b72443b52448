package com.xk72.throttle.strategy;

import com.xk72.throttle.ProxyAbortIOException;
import com.xk72.throttle.ThrottleSettings;
import com.xk72.throttle.Throttle;
import com.xk72.util.BackgroundExecutor;

/**
 * Bandwidth throttle with a 250 ms tick that resets the per-tick byte budget and wakes waiting
 * acquirers.
 */
public abstract class BaseThrottle implements Throttle, Runnable {
	
	private static final int TICK_MILLIS = 250;
	protected int bytesThisTick;
	protected volatile boolean running;
	protected volatile ThrottleSettings settings;
	private final Object tickLock = new Object();
	private final FairTicketQueue waitQueue = new FairTicketQueue();
	public static final double ABORT_SCALE_BYTES = 10240.0;

	public BaseThrottle() {
		running = false;
		bytesThisTick = 0;
	}
	
	@Override
	public void stop() {
		setEnabled(false);
	}

	@Override
	public void setSettings(ThrottleSettings settings) {
		this.settings = settings;
	}
	
	/**
	 * Return the number of time slices per second. The default is 4.
	 * @return The number of time slices per second.
	 */
	public int getSlices() {
		return 4;
	}
	
	@Override
	public void run() {
		// ticker advances by a fixed step, so the tick period does not drift when a loop runs
		// late.
		long ticker = System.currentTimeMillis() + TICK_MILLIS;
		while (running) {
			synchronized (this) {
				bytesThisTick = 0;
				notifyAll();
			}
			try {
				synchronized (tickLock) {
					long sleep = ticker - System.currentTimeMillis();
					// Non-positive sleep skips waiting so the loop catches up after a delay.
					ticker += TICK_MILLIS;
					if (sleep > 0)
						tickLock.wait(sleep);
				}
			}
			catch (InterruptedException e) {
			}
		}
	}

	@Override
	public void pace(int bytes, long start) throws ProxyAbortIOException {
		// if we're not running then don't incur the pain
		ThrottleSettings settings=this.settings;
		if (!running || settings == null || bytes == 0 || settings.getBytesPerSecond() <= 0)
			return;

		// Abort chance grows with size: at tunnel 50 and 10240 bytes, survival probability is 0.5;
		// at 20480 it is 0.25.
		if (bytes > 0 && settings.getTunnel() < 100) {
			double percent = settings.getTunnel() / 100d;
			double probability = Math.pow(percent, bytes / ABORT_SCALE_BYTES);
			if (Math.random() > probability) {
				throw new ProxyAbortIOException();
			}
		}
		long millis = System.currentTimeMillis() - start;
		
		int bytesPerSecond = settings.getBytesPerSecond();
		// Minimum duration for this many bytes; e.g. 2000 bytes at 1000 B/s must take 2000 ms, so
		// the shortfall is slept.
		long remainder = (bytes * 1000L) / bytesPerSecond;
		if (millis < remainder) {
			try {
				Thread.sleep(remainder - millis);
			}
			catch (InterruptedException e) {
			}
		}
		else if (millis == 0 && remainder == 0) {
			// for very high bandwidth, ensure we pause a little
			int remainderN = (int) ((bytes * 1000000L) / bytesPerSecond);
			try {
				Thread.sleep(0, remainderN);
			}
			catch (InterruptedException e) {
			}
		}
	}
	
	/**
	 * For a given throttle, determine a reasonable size in bytes that we are
	 * willing to wait for.
	 */
	public abstract int chunkFor(ThrottleSettings settings);

	/**
	 * Returns the possibly capped count the caller may move; callers must loop for any remainder.
	 */
	@Override
	public int acquire(int bytes) {
		// if we're not running then don't incur the pain
		ThrottleSettings settings = this.settings;		
		if (!running || settings == null || settings.getBytesPerSecond() <= 0)
			return bytes;
		
		// ensure fair queuing
		
		// limit wait to a resonable value
		bytes = Math.min(bytes, chunkFor(settings));
		
		int bytesPerSecond = settings.getBytesPerSecond();
		int chunk = bytesPerSecond / getSlices();
		try {
			// Only the queue head waits on the tick budget, so waiters are served in arrival
			// order.
			Object ticket = waitQueue.acquireTurn();
			try {
				synchronized (this) {
					int remaining = bytes;
					while (remaining > 0 && running) {
						// Takes what is left of this tick's budget and waits for the next tick for
						// the remainder.
						int avail = Math.min(chunk - bytesThisTick, remaining);
						remaining -= avail;
						bytesThisTick += avail;
						if (remaining > 0) {
							wait();
						}
					}
				}
			}
			finally {
				waitQueue.releaseTurn(ticket);
			}
		}
		catch (InterruptedException ie) {
		}
		return bytes;
	}
	
	@Override
	public boolean isRunning() {
		return running;
	}
	
	@Override
	public void setEnabled(boolean running) {
		if (running != this.running) {
			synchronized (tickLock) {
				this.running = running;
				if (running)
					BackgroundExecutor.execute(this);
				else
					tickLock.notify();
			}
		}
		synchronized (this) {
			this.notifyAll();
		}
	}
}

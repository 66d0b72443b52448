/*
 * Randomly varies a tunnel percentage between configured bounds and fires a "tunnel" property
 * change whenever the value moves. configure either resets to 100 or picks a value and submits an
 * adjust task to the background executor. consume scales a rate by the current value.
 */
package com.xk72.throttle;

import com.xk72.util.BackgroundExecutor;

import java.beans.PropertyChangeSupport;
import java.util.Random;
import java.util.concurrent.Future;

/**
 * Randomly adjust throttle setting from time to time.
 */
public class ThrottleController {

	protected static final long ADJUST_INTERVAL_MILLIS = 10000;
	
	private final Random random = new Random();
	
	private int minTunnel = 100;
	private int maxTunnel = 100;
	private int unthrottledPercent = 100;
	
	private volatile int tunnel = 100;
	
	private Future<?> scheduled;
	private final Runnable adjustTask = new AdjustTask(this);
	private final PropertyChangeSupport changeSupport;
	
	public ThrottleController(PropertyChangeSupport changeSupport) {
		this.changeSupport = changeSupport;
	}
	
	public void configure(int minTunnel, int maxTunnel, int unthrottledPercent) {
		this.minTunnel = minTunnel;
		this.maxTunnel = maxTunnel;
		this.unthrottledPercent = unthrottledPercent;
		// With unthrottledPercent at 100, every roll in adjust yields 100, so the task is
		// cancelled instead of scheduled.
		if (this.unthrottledPercent == 100) {
			reset();
		}
		else {
			adjust();
			if (this.scheduled == null || this.scheduled.isDone())
				this.scheduled = BackgroundExecutor.submitRunnable(adjustTask);
		}
	}

	public void reset() {
		if (this.scheduled != null && !this.scheduled.isDone())
			this.scheduled.cancel(true);
		if (this.tunnel < 100) {
			int old = this.tunnel;
			this.tunnel = 100;
			changeSupport.firePropertyChange("tunnel", old, 100);
		}
	}
	
	final void adjust() {
		int old = this.tunnel;
		// The roll is 0 to 99, so unthrottledPercent is the chance of full bandwidth; with 30,
		// rolls 0 to 29 give 100 and the rest pick minTunnel to maxTunnel inclusive.
		int probability = random.nextInt(100);
		if (probability < this.unthrottledPercent) {
			this.tunnel = 100;
		}
		else {
			if (this.minTunnel >= this.maxTunnel)
				tunnel = this.maxTunnel;
			else
				this.tunnel = this.minTunnel + random.nextInt(1+(this.maxTunnel-this.minTunnel));
		}
		int newVal = this.tunnel;
		if (old != newVal)
			changeSupport.firePropertyChange("tunnel", old, newVal);
	}

	/**
	 * Scales a rate to the current share of bandwidth; e.g. 100 at tunnel 50 gives 50.
	 */
	public int consume(int unscaled) {
		// Widening to long before multiplying keeps large rates from overflowing int.
		return (int) ((long) unscaled * tunnel / 100);
	}
}

/*
 * Schedules sweeps of an expiring cache. Once the next run time has passed, maybeRun reschedules
 * and starts a low-priority thread that removes every key whose value reads as null.
 */
package com.xk72.cache;

public class CacheMaintenance<K,V> {

	private static long INTERVAL_MILLIS = 60000L;
	private long nextRun;
	Thread worker;
	private ExpiringCache<K, V> cache;
	
	public CacheMaintenance(ExpiringCache<K, V> cache) {
		this.cache = cache;
		scheduleNext();
	}
	
	public void scheduleNext() {
		// The interval is twice the default TTL but never under one minute; a TTL of -1 shifts to
		// -2, which gives 60000.
		this.nextRun = System.currentTimeMillis() + Math.max(cache.getDefaultTtl() << 1, INTERVAL_MILLIS);
	}

	final void sweep() {
		for (Object key : this.cache.keys()) {
			if (this.cache.get(key) == null) {
				this.cache.remove(key);
			}
		}
	}
	
	private synchronized void startWorker() {
		if (this.worker == null) {
			this.worker = new MaintenanceThread(this, getClass().getName()+" maintenance");
			this.worker.setPriority(Thread.MIN_PRIORITY);
			this.worker.start();
		}
	}
	
	public void maybeRun() {
		long now = System.currentTimeMillis();
		if (now > nextRun) {
			synchronized (this) {
				if (now > nextRun) {
					scheduleNext();
					startWorker();
				}
			}
		}
	}
}

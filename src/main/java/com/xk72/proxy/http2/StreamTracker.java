package com.xk72.proxy.http2;

public class StreamTracker {

	/**
	 * An id of 0 marks a free slot, and count covers the used prefix. release trims trailing zeros
	 * from count.
	 */
	private int[] ids = new int[64];
	private int count = 0;

	/**
	 * Reuses the first free slot or an equal id, so duplicates are not stored. The array doubles
	 * when full, starting from 64.
	 */
	public synchronized void register(int id) {
		for (int i = 0; i < count; i++) {
			if (ids[i] == 0 || ids[i] == id) {
				ids[i] = id;
				return;
			}
		}
		if (count == ids.length) {
			int[] expanded = new int[ids.length * 2];
			System.arraycopy(ids, 0, expanded, 0, ids.length);
			ids = expanded;
		}
		ids[count++] = id;
	}

	/**
	 * Blocks until no positive id below id remains. Only release notifies, so register never wakes a
	 * waiter.
	 */
	public synchronized void begin(int id) throws InterruptedException {
		while (hasIdBelow(id)) {
			wait();
		}
	}

	private boolean hasIdBelow(int test) {
		for (int i = 0; i < count; i++) {
			if (ids[i] > 0 && ids[i] < test) {
				return true;
			}
		}
		return false;
	}

	public synchronized void release(int id) {
		for (int i = 0; i < count; i++) {
			if (ids[i] == id) {
				ids[i] = 0;
				notifyAll();
			}
		}
		while (count > 0 && ids[count - 1] == 0) {
			count--;
		}
	}


}

package com.xk72.throttle;

/**
 * Re-rolls the controller's setting every ADJUST_INTERVAL_MILLIS until it is cancelled.
 */
class AdjustTask implements Runnable {

	final ThrottleController controller;

	AdjustTask(ThrottleController controller) {
		this.controller = controller;
	}

	@Override
	public void run() {
		try {
			while (!Thread.currentThread().isInterrupted()) {
				// Sleeping first puts the first adjust one interval after start. An interrupt
				// during the sleep ends the task.
				Thread.sleep(ThrottleController.ADJUST_INTERVAL_MILLIS);
				controller.adjust();
			}
		}
		catch (InterruptedException e) {
			// cancelled
		}
	}
}

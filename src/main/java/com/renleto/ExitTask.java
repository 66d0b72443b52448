/*
 * Calls exit(0, true) on the handler's context and stores the boolean outcome in result[0], for
 * the code that scheduled the task to read.
 */
package com.renleto;

class ExitTask implements Runnable {
	final boolean[] result;
	final TerminateHandler handler;
	
	ExitTask(TerminateHandler handler, boolean[] result) {
		this.handler = handler;
		this.result = result;
	}
	
	public void run() {
		result[0] = handler.context.exit(0, true);
	}
}

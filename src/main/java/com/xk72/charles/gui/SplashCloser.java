/*
 * Closes the context's splash window and drops the reference; splash must be non-null when this
 * runs.
 */
package com.xk72.charles.gui;

class SplashCloser implements Runnable {
	final CharlesContext2 context;

	SplashCloser(CharlesContext2 context) {
		this.context = context;
	}

	@Override
	public void run() {
		context.splash.close();
		context.splash = null;
	}
}

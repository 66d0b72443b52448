/*
 * Creates the splash window, stores it on the context for SplashCloser to use, and shows it.
 */
package com.xk72.charles.gui;

class SplashCreator implements Runnable {
	final CharlesContext2 context;

	SplashCreator(CharlesContext2 context) {
		this.context = context;
	}

	@Override
	public void run() {
		context.splash = new SplashWindow();
		context.splash.setVisible(true);
	}
}

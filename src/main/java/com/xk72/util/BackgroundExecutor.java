/*
 * Holds one shared cached thread pool and one Timer for background work, both created by init when
 * the class loads. Each Runnable or Callable is wrapped before it reaches the pool, while
 * TimerTasks go straight to the timer. After shutdown, further submissions or schedules fail until
 * init runs again.
 */
package com.xk72.util;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * The single location where background processing threads can be executed and stored
 */
public class BackgroundExecutor {
	private static ExecutorService executor;
	private static Timer timer;
	
	static {
		init();
	}
	
	/**
	 * Calling init again replaces both fields without stopping the pool or timer they held.
	 */
	public static void init() {
		// allow idle threads to timeout
		executor = Executors.newCachedThreadPool(new NamedThreadFactory());
		timer = new Timer("Background timer tasks");
	}
	
	public static void shutdown() {
		executor.shutdown();
		timer.cancel();
	}
	
	public static void execute(Runnable command) {
		executor.execute(RunnableWrapper.wrap(command));
	}
	
	public static <T> Future<T> submitCallable(Callable<T> task) {
		return executor.submit(CallableWrapper.wrap(task));
	}
	
	public static <T> Future<T> submitWithResult(Runnable task, T result) {
		return executor.submit(RunnableWrapper.wrap(task), result);
	}

	public static Future<?> submitRunnable(Runnable task) {
		return executor.submit(RunnableWrapper.wrap(task));
	}
	
	public static void schedule(TimerTask task, long delay) {
		timer.schedule(task, delay);
	}
	
	/**
	 * Timer repeats with fixed delay, so each run is timed from when the previous one actually
	 * started.
	 */
	public static void scheduleRepeating(TimerTask task, long delay, long period) {
		timer.schedule(task, delay, period);
	}

	/** Utility class.  Should never be instantiated */  
	private BackgroundExecutor() {}

}

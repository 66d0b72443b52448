package com.xk72.util;

import javax.swing.Timer;

/**
 * Runs a task on the event dispatch thread once triggers have stopped for the delay; each trigger
 * restarts the wait.
 */
public class Debouncer {

    private final Timer timer;

    public Debouncer(Runnable task, int delayMillis) {
        timer = new Timer(delayMillis, e -> task.run());
        // Without this the timer would fire every delay instead of once.
        timer.setRepeats(false);
    }

    public void trigger() {
        // Cancels any pending run and starts the wait again, even when the timer is stopped.
        timer.restart();
    }
}

/*
 * Runnable wrapper that lets a recording limiter's trim run on the background executor.
 */
package com.xk72.charles.gui;

class LimitTrimTask implements Runnable {
    final RecordingLimiter limiter;

    LimitTrimTask (RecordingLimiter limiter) {
        this.limiter = limiter;
    }

    @Override
    public void run () {
        limiter.trimToLimit();
    }
}

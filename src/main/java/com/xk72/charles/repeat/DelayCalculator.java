/*
 * Picks random delays spread evenly between a minimum and a maximum, both included.
 */
package com.xk72.charles.repeat;

import java.util.Random;

class DelayCalculator {
    private final int minDelay;
    private final int maxDelay;
    private final int delayRange;
    private final Random random;

    public DelayCalculator(int minDelay, int maxDelay) {
        // sanitise the input
        this.minDelay = minDelay;
        // A maximum below the minimum is raised to it, so the range is never negative; e.g. 100
        // and 50 give a fixed 100.
        this.maxDelay = Math.max(this.minDelay, maxDelay);
        this.delayRange = this.maxDelay - this.minDelay;
        this.random = this.delayRange == 0 ? null : new Random();
    }

    public int nextDelay() {
        // nextInt(range + 1) includes the maximum, e.g. 100 to 300 yields 100 through 300.
        return delayRange == 0 ? minDelay : minDelay + random.nextInt(delayRange + 1);
    }
}

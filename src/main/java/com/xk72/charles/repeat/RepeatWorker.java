/*
 * Runs one thread's share of a repeat job: sends the job's transactions in order, the given number
 * of times, sleeping a random delay between transactions and between passes. A failed request is
 * swallowed so the run continues. The worker's connection context is closed when it ends.
 */
package com.xk72.charles.repeat;

import com.xk72.charles.model.Transaction;
import com.xk72.proxy.ProxyException;

import java.io.IOException;

class RepeatWorker implements Runnable {

    final int iterations;
    final RepeatJob job;

    RepeatWorker(RepeatJob job, int iterations) {
        this.job = job;
        this.iterations = iterations;
    }

    @Override
    public void run() {
        // Each worker makes its own context and closes it in the finally block.
        final RepeatContext context = new RepeatContext(false);

        try {
            final DelayCalculator iterationDelayCalculator = new DelayCalculator(job.iterationDelayMin, job.iterationDelayMax);
            final DelayCalculator transactionDelayCalculator = new DelayCalculator(job.transactionDelayMin, job.transactionDelayMax);
            for (int i = 0; i < iterations; ++i) {
                // No delay before the first pass or before the first transaction of a pass; e.g. 3
                // passes of 2 transactions sleep 2 pass delays and 3 transaction delays.
                if (i > 0) {
                    int delay = iterationDelayCalculator.nextDelay();
                    if (delay > 0) {
                        // An interrupt only cuts this sleep short; the loop keeps going.
                        try {
                            Thread.sleep(delay);
                        } catch (InterruptedException e) {
                            // ignored
                        }
                    }
                }
                boolean first = true;
                for (Transaction transaction : job.transactions) {
                    if (first) {
                        first = false;
                    } else {
                        int delay = transactionDelayCalculator.nextDelay();
                        if (delay > 0) {
                            try {
                                Thread.sleep(delay);
                            } catch (InterruptedException e) {
                                // ignored
                            }
                        }
                    }
                    try {
                        job.sendRequest(transaction, context);
                    } catch (IOException e) {
                        // don't want to halt the repeat because of this...
                    } catch (ProxyException e) {
                        // don't want to halt the repeat because of this...
                    }
                }
            }
        } finally {
            // Closes the context even when a runtime exception escapes the loop.
            context.close();
        }
    }
}

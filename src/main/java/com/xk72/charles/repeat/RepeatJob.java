/*
 * Repeats a list of transactions many times across a fixed pool of threads, with optional random
 * delays between transactions and between passes. runAll() splits the repeat count across the
 * threads and starts one RepeatWorker for each thread that has work. Each worker reads the delay
 * fields directly and sends its requests through this job. When a session is set, every repeated
 * event is also recorded into it.
 */
package com.xk72.charles.repeat;

import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.Session;
import com.xk72.charles.model.SessionBackedModel;
import com.xk72.charles.model.Transaction;
import com.xk72.proxy.ProxyEvent;
import com.xk72.proxy.ProxyEventListeners;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class RepeatJob extends RepeatRunner {

    private int repeatCount = 1;
    private int threadCount = 1;
    /**
     * Delay bounds in milliseconds, read directly by RepeatWorker.
     */
    int transactionDelayMin = 0;
    int transactionDelayMax = 0;
    int iterationDelayMin = 0;
    int iterationDelayMax = 0;
    private Session session;

    public RepeatJob(List<Transaction> transactions) {
        super(transactions);
    }

    public RepeatJob(Transaction transaction) {
        super(transaction);
    }

    public RepeatJob(ModelNode[] modelNodes) {
        super(modelNodes);
    }

    public void setSession(Session session) {
        this.session = session;
    }

    @Override
    public void runAll() {
        if (transactions.isEmpty()) {
            return;
        }

        // A thread count below 1 makes pool creation throw, so the setters must leave it positive
        // before runAll.
        ExecutorService executor = Executors.newFixedThreadPool(threadCount);
        try {
            int repetitions = repeatCount / threadCount;
            int remainingRepetitions = repeatCount % threadCount;
            for (int i = 0; i < threadCount; ++i) {
                // Spreads repeats as evenly as possible: the first repeatCount % threadCount
                // threads take one extra, e.g. 10 repeats on 4 threads gives 3, 3, 2, 2.
                int threadRepeatCount = repetitions + (i < remainingRepetitions ? 1 : 0);
                // Threads with no share get no worker, e.g. 2 repeats on 4 threads start only two.
                if (threadRepeatCount > 0) {
                    executor.execute(new RepeatWorker(this, threadRepeatCount));
                }
            }
        } finally {
            // shutdown() only refuses new tasks, so runAll returns while the workers are still
            // running.
            executor.shutdown();
        }
    }

    @Override
    protected void onBeforeRepeat(Transaction t, ProxyEventListeners model, ProxyEvent proxyEvent) {
        super.onBeforeRepeat(t, model, proxyEvent);
        if (session != null) {
            // record the event into the given session
            proxyEvent.setAttribute("com.xk72.charles.ProxyManager.RECORDING_LISTENER", new SessionBackedModel(session));
        }
    }

    public int getThreadCount() {
        return threadCount;
    }

    public void setThreadCount(int threadCount) {
        this.threadCount = threadCount;
    }

    public int getRepeatCount() {
        return repeatCount;
    }

    public void setRepeatCount(int repeatCount) {
        this.repeatCount = repeatCount;
    }

    public int getIterationDelayMin() {
        return iterationDelayMin;
    }

    public void setIterationDelayMin(int iterationDelayMin) {
        this.iterationDelayMin = iterationDelayMin;
    }

    public int getIterationDelayMax() {
        return iterationDelayMax;
    }

    public void setIterationDelayMax(int iterationDelayMax) {
        this.iterationDelayMax = iterationDelayMax;
    }

    public int getTransactionDelayMin() {
        return transactionDelayMin;
    }

    public void setTransactionDelayMin(int transactionDelayMin) {
        this.transactionDelayMin = transactionDelayMin;
    }

    public int getTransactionDelayMax() {
        return transactionDelayMax;
    }

    public void setTransactionDelayMax(int transactionDelayMax) {
        this.transactionDelayMax = transactionDelayMax;
    }
}

/*
 * Replays recorded transactions in parallel on a fixed thread pool of at most four threads, all
 * sharing one RepeatContext. Each transaction runs through a TransactionRepeater that calls
 * sendRequest; a ShutdownWaiter on a background thread waits for the pool to finish and then
 * closes the context.
 */
package com.xk72.charles.repeat;

import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.Transaction;
import com.xk72.charles.model.TransactionCollector;
import com.xk72.charles.model.TransactionStartTimeComparator;
import com.xk72.util.BackgroundExecutor;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class RepeatRunner extends RepeatTask {
    protected static final int MAX_THREADS = 4;

    protected final List<Transaction> transactions;

    public RepeatRunner(List<Transaction> transactions) {
        this.transactions = transactions;
    }

    public RepeatRunner(Transaction transaction) {
        this(Collections.singletonList(transaction));
    }

    /**
     * Collects the transactions under the given nodes and sorts them with
     * TransactionStartTimeComparator, which sets their submission order.
     */
    public RepeatRunner(ModelNode[] modelNodes) {
        TransactionCollector collector = new TransactionCollector();
        collector.collectAll(modelNodes);
        List<Transaction> list = collector.getTransactions();
        Collections.sort(list, new TransactionStartTimeComparator());
        this.transactions = list;
    }

    public int getTransactionCount() {
        return transactions.size();
    }

    public void runAll() {
        // Also keeps newFixedThreadPool from getting 0, which throws. Example: 2 transactions get
        // 2 threads, 10 get 4.
        if (!transactions.isEmpty()) {
            ExecutorService executor = Executors.newFixedThreadPool(Math.min(MAX_THREADS, transactions.size()));
            try {
                RepeatContext context = new RepeatContext(transactions.size() == 1);
                for (Transaction transaction : transactions) {
                    submit(executor, transaction, context);
                }
                // Close the context once all repeats have finished
                BackgroundExecutor.execute(new ShutdownWaiter(this, executor, context));
            } finally {
                // shutdown only stops new submissions; queued repeats still run, and the waiter's
                // awaitTermination returns once they finish.
                executor.shutdown();
            }
        }
    }

    protected void submit(ExecutorService executor, Transaction transaction, RepeatContext context) {
        executor.execute(new TransactionRepeater(this, transaction, context));
    }
}

/*
 * Executor task that repeats one transaction through the runner's sendRequest with the shared
 * context. IOException and ProxyException are dropped here, so a failed request ends only its own
 * task; other exceptions reach the executor.
 */
package com.xk72.charles.repeat;

import com.xk72.charles.model.Transaction;
import com.xk72.proxy.ProxyException;

import java.io.IOException;

class TransactionRepeater implements Runnable {
    final Transaction transaction;
    final RepeatContext context;
    final RepeatRunner task;

    TransactionRepeater(RepeatRunner task,
                        Transaction transaction,
                        RepeatContext context) {
        this.task = task;
        this.transaction = transaction;
        this.context = context;
    }

    @Override
    public void run() {
        try {
            task.sendRequest(transaction, context);
        } catch (IOException e) {
            // ignore
        } catch (ProxyException e) {
            // ignore
        }
    }
}

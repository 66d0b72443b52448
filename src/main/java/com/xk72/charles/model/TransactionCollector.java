/*
 * Gathers distinct Transaction objects into a caller-supplied list, either from model trees or by
 * following referee links. A seen set shared across calls keeps each one listed once, in
 * first-encounter order.
 */
package com.xk72.charles.model;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class TransactionCollector extends NodeVisitor {

    private final List<Transaction> transactions;
    private final Set<Transaction> seen = new HashSet<>();

    public TransactionCollector() {
        this(new ArrayList<Transaction>());
    }

    public TransactionCollector(List<Transaction> transactions) {
        this.transactions = transactions;
        // The list must start empty because the seen set starts empty and would not know about
        // existing entries.
        if (!this.transactions.isEmpty())
            throw new IllegalStateException("There are existing entries in the transactions collection");
    }

    public void collectAll(ModelNode[] nodes) {
        visitAll(nodes);
    }

    public void collect(ModelNode node) {
        visitTree(node);
    }

    public void collectReferees(Transaction t) {
        synchronized (t) {
            List<Transaction> toProcess = new ArrayList<>(t.getReferees());

            // The list doubles as a breadth-first queue that grows during the loop; only newly
            // added referees queue their own, so cycles end, and t itself is not added.
            for (int i = 0; i < toProcess.size(); i++) {
                Transaction referee = toProcess.get(i);
                if (addTransaction(referee))
                    toProcess.addAll(referee.getReferees());
            }
        }
    }

    @Override
    protected void visit(final ModelNode node) {
        if (node instanceof Transaction)
            addTransaction((Transaction) node);
    }

    protected boolean addTransaction(final Transaction t) {
        if (!seen.contains(t)) {
            transactions.add(t);
            seen.add(t);
            return true;
        }
        return false;
    }

    public List<Transaction> getTransactions() {
        return transactions;
    }
}

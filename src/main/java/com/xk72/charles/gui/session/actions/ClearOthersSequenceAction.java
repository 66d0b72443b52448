/*
 * Deletes every transaction of a session that is not under the given nodes: it walks up from the
 * first node to its enclosing Session, collects the transactions under all given nodes as the set
 * to keep, then collects every transaction under that session and removes each one not in the set.
 */
package com.xk72.charles.gui.session.actions;

import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.Session;
import com.xk72.charles.model.Transaction;
import com.xk72.charles.model.TransactionCollector;

import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.AbstractAction;

/**
 * Sequence view: removes every transaction of the session except the selected ones.
 */
public class ClearOthersSequenceAction extends AbstractAction {
    private final ModelNode[] nodes;

    public ClearOthersSequenceAction(ModelNode[] nodes) {
        super("Clear Others");
        this.nodes = nodes;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        if (nodes.length == 0) {
            return;
        }
        // The session is found from the first node alone, and if none of its ancestors is a
        // Session, nothing is removed.
        ModelNode session = nodes[0];
        while (session != null && !(session instanceof Session)) {
            session = session.getParent();
        }
        if (session == null) {
            return;
        }

        TransactionCollector keep = new TransactionCollector();
        keep.collectAll(nodes);
        List<Transaction> kept = keep.getTransactions();

        TransactionCollector all = new TransactionCollector();
        all.collect(session);
        for (Transaction transaction : all.getTransactions()) {
            if (!kept.contains(transaction)) {
                transaction.remove();
            }
        }
    }
}

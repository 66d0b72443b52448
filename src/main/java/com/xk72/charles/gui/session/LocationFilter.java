/*
 * Node filter that accepts a transaction, or an editable transaction through its source, when the
 * manager's location patterns match its protocol, host and port.
 */
package com.xk72.charles.gui.session;

import com.xk72.charles.model.EditableTransaction;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.NodeFilter;
import com.xk72.charles.model.Transaction;

public class LocationFilter implements NodeFilter {

    private LocationPatternManager manager;

    public LocationFilter(LocationPatternManager manager) {
        this.manager = manager;
    }

    @Override
    public boolean accept(ModelNode node) {
        if (node instanceof Transaction) {
            return this.matchesLocation((Transaction)node);
        } else if (node instanceof EditableTransaction) {
            return this.matchesLocation(((EditableTransaction)node).getSource());
        }

        // Paths, hosts and every other kind of node are rejected.
        return false;
    }

    private boolean matchesLocation(Transaction t) {
        return this.manager.matchesTransaction(t);
    }

}

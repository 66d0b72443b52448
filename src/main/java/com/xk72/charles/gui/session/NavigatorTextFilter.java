/*
 * Lowercases the filter text once and then tests each node: first the transaction behind the node,
 * then the navigator's own text check.
 */
package com.xk72.charles.gui.session;

import com.xk72.charles.gui.navigator.Navigator;
import com.xk72.charles.model.EditableTransaction;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.NodeFilter;
import com.xk72.charles.model.Transaction;

/**
 * A filter that matches a node when its transaction's text contains the filter
 * text, ignoring case, or else when the navigator's matchesNode accepts it.
 */
public class NavigatorTextFilter implements NodeFilter {
    private final Navigator<ModelNode> navigator;
    private final String lowerText;

    public NavigatorTextFilter(Navigator<ModelNode> navigator, String filterText) {
        this.navigator = navigator;
        lowerText = filterText.toLowerCase();
    }

    @Override
    public boolean accept(ModelNode modelNode) {
        // A node with no transaction behind it is judged only by navigator.matchesText, which
        // receives the lowercased text.
        return matchesText(toTransaction(modelNode)) || navigator.matchesText(lowerText, modelNode);
    }

    /**
     * An editable transaction is tested through its source transaction. Any other node gives null.
     */
    private Transaction toTransaction(ModelNode modelNode) {
        if (modelNode instanceof Transaction) {
            return (Transaction) modelNode;
        } else if (modelNode instanceof EditableTransaction) {
            return ((EditableTransaction) modelNode).getSource();
        }

        return null;
    }

    private boolean matchesText(Transaction modelNode) {
        if (modelNode == null)
            return false;

        // Example: the filter "GET" becomes "get" and accepts a transaction whose string contains
        // "Get".
        return modelNode.toString().toLowerCase().indexOf(lowerText.toLowerCase()) >= 0;
    }
}

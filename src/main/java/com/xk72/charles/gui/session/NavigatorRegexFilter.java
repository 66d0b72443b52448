/*
 * Node filter that accepts a node when its transaction's text matches a case-insensitive regular
 * expression. Failing that, it accepts the node when the navigator reports a match on the text it
 * shows for the node.
 */
package com.xk72.charles.gui.session;

import com.xk72.charles.gui.navigator.Navigator;
import com.xk72.charles.model.EditableTransaction;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.NodeFilter;
import com.xk72.charles.model.Transaction;

import java.util.regex.Pattern;

/**
 * A filter that matches a node when its transaction's text matches the regular expression,
 * ignoring case, or else when the navigator's shown text for it does.
 */
public class NavigatorRegexFilter implements NodeFilter {
    private final Navigator<ModelNode> navigator;
    private final Pattern pattern;

    public NavigatorRegexFilter(Navigator<ModelNode> navigator, String regex) {
        this.navigator = navigator;
        // A malformed pattern throws PatternSyntaxException here, in the constructor, rather than
        // later while filtering.
        this.pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
    }

    @Override
    public boolean accept(ModelNode modelNode) {
        // The transaction text is tried first, and the navigator is asked only when that fails or
        // the node has no transaction.
        return matchesText(toTransaction(modelNode)) || navigator.matchesPattern(pattern, modelNode);
    }

    private Transaction toTransaction(ModelNode modelNode) {
        if (modelNode instanceof Transaction) {
            return (Transaction) modelNode;
        } else if (modelNode instanceof EditableTransaction) {
            // An editable transaction is matched by the text of its source transaction.
            return ((EditableTransaction) modelNode).getSource();
        }
        return null;
    }

    private boolean matchesText(Transaction transaction) {
        if (transaction == null)
            return false;

        // find accepts a match anywhere in the text, so "api" matches "GET /v1/api/users" without
        // needing anchors.
        return pattern.matcher(transaction.toString()).find();
    }
}

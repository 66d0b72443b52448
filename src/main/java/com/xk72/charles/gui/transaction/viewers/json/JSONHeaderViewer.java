/*
 * Shows JSON carried in the X-JSON header as a tree. The viewer is offered only when that header
 * exists and parses as JSON after trimming and removing one pair of surrounding parentheses.
 * createContent repeats the same stripping before building the tree.
 */
package com.xk72.charles.gui.transaction.viewers.json;

import com.xk72.charles.gui.transaction.viewers.lib.AbstractTransactionViewer;
import com.xk72.charles.gui.transaction.viewers.lib.ViewerContent;
import com.xk72.charles.model.Transaction;
import com.xk72.proxy.Fields;

import org.json.JSONException;

public class JSONHeaderViewer extends AbstractJSONTreeViewer {
    private static final String JSON_HEADER_NAME = "X-JSON";

    @Override
    public boolean canView(Transaction transaction, int role) {
        Fields fields = AbstractTransactionViewer.getFields(transaction, role);
        if(fields != null) {
            // Only a JSONException from parsing makes the header unviewable. Other exceptions
            // propagate.
            if(fields.getField(JSON_HEADER_NAME) != null) {
                try {
                    String header = fields.getField(JSON_HEADER_NAME);
                    header = stripParentheses(header);
                    parseJson(header);
                    return true;
                } catch(JSONException jse) {
                    return false;
                }
            }
        }
        return false;
    }

    @Override
    public String getTitle() {
        return "JSON Header";
    }

    @Override
    public int getViewerType() {
        return 4;
    }

    @Override
    public int getPriority() {
        return 70;
    }

    @Override
    public ViewerContent createContent(Transaction transaction, int role) {
        Fields fields = AbstractTransactionViewer.getFields(transaction, role);
        if(fields != null) {
            // This relies on canView having found the header, because stripParentheses calls trim
            // on the value it is given.
            String header = fields.getField(JSON_HEADER_NAME);
            header = stripParentheses(header);
            return createTreeContent(transaction, role, header);
        }
        return null;
    }

    /**
     * For example, " ({"a":1}) " becomes {"a":1}. Only one outer pair is removed, and text such as
     * "(a)(b)" becomes "a)(b".
     */
    private String stripParentheses(String data) {
        data = data.trim();
        if(data.startsWith("(") && data.endsWith(")")) {
            data = data.substring(1, data.length() - 1);
        }
        return data;
    }
}

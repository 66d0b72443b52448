/*
 * Shows a transaction part's body as a JSON tree. It decodes the bytes as text using the part's
 * headers and passes that text to the shared tree builder.
 */
package com.xk72.charles.gui.transaction.viewers.json;

import com.xk72.charles.gui.transaction.viewers.lib.AbstractTransactionViewer;
import com.xk72.charles.gui.transaction.viewers.lib.ViewerContent;
import com.xk72.charles.lib.ContentTypes;
import com.xk72.charles.model.Transaction;
import com.xk72.proxy.Fields;

public class JSONBodyViewer extends AbstractJSONTreeViewer {
    @Override
    public String getTitle() {
        return "JSON";
    }

    @Override
    public ViewerContent createContent(Transaction transaction, int role) {
        Fields fields = AbstractTransactionViewer.getFields(transaction, role);
        byte[] bodyBytes = getBodyBytes(transaction, role);
        // Missing headers or a missing body become empty text instead of null, so
        // createTreeContent always receives a string.
        String data = (fields == null || bodyBytes == null) ? "" : ContentTypes.decodeText(fields, bodyBytes);
        return createTreeContent(transaction, role, data);
    }
}

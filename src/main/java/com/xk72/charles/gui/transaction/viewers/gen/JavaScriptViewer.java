/*
 * Shows the body of one side of a transaction as reformatted JavaScript. canView needs a
 * JavaScript content type in the header text and a body. createContent runs the body text through
 * JavascriptFormatter and gives the result to createView.
 */
package com.xk72.charles.gui.transaction.viewers.gen;

import com.xk72.charles.gui.transaction.viewers.TransactionViewer;
import com.xk72.charles.gui.transaction.viewers.lib.AbstractTransactionViewer;
import com.xk72.charles.gui.transaction.viewers.lib.ViewerContent;
import com.xk72.charles.lib.ContentTypes;
import com.xk72.charles.model.Transaction;
import com.xk72.util.JavascriptFormatter;

public class JavaScriptViewer extends AbstractGenViewer {

    public JavaScriptViewer() {
        this(false);
    }

    protected JavaScriptViewer(boolean editable) {
        super(new JavaScriptEditor(editable));
    }

    @Override
    public TransactionViewer.ViewerContentType getContentType() {
        return TransactionViewer.ViewerContentType.JAVASCRIPT;
    }

    @Override
    public String getTitle() {
        return "JavaScript";
    }

    @Override
    public boolean canView(Transaction transaction, int kind) {
        String header = AbstractTransactionViewer.getHeaderText(transaction, kind);
        // Both checks must pass, so a JavaScript content type with no body is not viewable.
        return ContentTypes.isJavaScriptType(header) && hasBody(transaction, kind);
    }

    @Override
    protected ViewerContent createContent(Transaction transaction, int kind) {
        String body = getBodyText(transaction, kind);
        // With no body text there is no content, and null is returned.
        if(body != null) {
            return createView(JavascriptFormatter.format(body));
        }
        return null;
    }

}

/*
 * Views HTML bodies as text in an HtmlContentPane through AbstractGenViewer. canView needs a
 * header text of exactly "text/html" and a body, and createContent passes the body text to
 * createView.
 */
package com.xk72.charles.gui.transaction.viewers.gen;

import com.xk72.charles.gui.transaction.viewers.TransactionViewer.ViewerContentType;
import com.xk72.charles.gui.transaction.viewers.lib.AbstractTransactionViewer;
import com.xk72.charles.gui.transaction.viewers.lib.ViewerContent;
import com.xk72.charles.model.Transaction;

/**
 * Content viewer for HTML content.
 *
 */
public class HtmlViewer extends AbstractGenViewer {

    public HtmlViewer() {
        this(false);
    }

    protected HtmlViewer(boolean fullScreen) {
        super(new HtmlContentPane(fullScreen));
    }

    @Override
    public String getTitle() {
        return "HTML";
    }

    @Override
    public ViewerContentType getContentType() {
        return ViewerContentType.HTML;
    }

    @Override
    protected ViewerContent createContent(Transaction transaction, int direction) {
        // The body text is passed through without reformatting, unlike CssViewer.
        return createView(getBodyText(transaction, direction));
    }

    @Override
    public boolean canView(Transaction transaction, int direction) {
        String header = AbstractTransactionViewer.getHeaderText(transaction, direction);
        // Only an exact "text/html" match qualifies, and a body must be present.
        return header != null && header.equals("text/html") && hasBody(transaction, direction);
    }

}

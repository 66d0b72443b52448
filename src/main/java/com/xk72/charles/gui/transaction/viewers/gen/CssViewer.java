/*
 * Views CSS bodies as reformatted, syntax-coloured text. canView needs a header text of exactly
 * "text/css" and a body. createContent runs the body text through SimpleFormatter and hands the
 * result to createView from AbstractGenViewer, backed by a CssContentPane.
 */
package com.xk72.charles.gui.transaction.viewers.gen;

import com.xk72.charles.gui.transaction.viewers.TransactionViewer.ViewerContentType;
import com.xk72.charles.gui.transaction.viewers.lib.AbstractTransactionViewer;
import com.xk72.charles.gui.transaction.viewers.lib.ViewerContent;
import com.xk72.charles.model.Transaction;
import com.xk72.util.css.SimpleFormatter;
import com.xk72.util.lexar.CssSyntaxKit;

import de.sciss.syntaxpane.DefaultSyntaxKit;

/**
 * Content viewer for CSS files.
 *
 */
public class CssViewer extends AbstractGenViewer {

    static {
        // This runs during class initialization, before any constructor builds a CssContentPane,
        // so the "text/css" type already has its kit when the pane configures its editor.
        DefaultSyntaxKit.registerContentType("text/css", CssSyntaxKit.class.getName());
    }

    public CssViewer() {
        this(false);
    }

    protected CssViewer(boolean fullScreen) {
        super(new CssContentPane(fullScreen));
    }

    @Override
    public ViewerContentType getContentType() {
        return ViewerContentType.CSS;
    }

    @Override
    public String getTitle() {
        return "CSS";
    }

    @Override
    public boolean canView(Transaction transaction, int direction) {
        String header = AbstractTransactionViewer.getHeaderText(transaction, direction);
        // Exact equality is used, so any header text other than "text/css" makes canView return
        // false.
        return header != null && header.equals("text/css") && hasBody(transaction, direction);
    }

    @Override
    protected ViewerContent createContent(Transaction transaction, int direction) {
        String body = getBodyText(transaction, direction);
        if (body != null) {
            // The body is reformatted before display rather than shown as received; a null body
            // yields no content.
            return createView(SimpleFormatter.format(body));
        }

        return null;
    }

}

/*
 * Read-only text view of one side of a transaction: the header text followed by the decoded body.
 * One text area is built once and reused. createContent refills it on each call and reads the
 * line-wrap setting from the user interface configuration at that time.
 */
package com.xk72.charles.gui.transaction.viewers.gen;

import com.renleto.CharlesContext;
import com.xk72.charles.config.UserInterfaceConfiguration;
import com.xk72.charles.gui.lib.BetterTextArea;
import com.xk72.charles.gui.lib.UIUtils;
import com.xk72.charles.gui.transaction.viewers.lib.AbstractScrollPaneTransactionViewer;
import com.xk72.charles.gui.transaction.viewers.lib.AbstractTransactionViewer;
import com.xk72.charles.gui.transaction.viewers.lib.ViewerContent;
import com.xk72.charles.lib.ContentTypes;
import com.xk72.charles.model.Transaction;
import com.xk72.proxy.Fields;

import java.awt.event.MouseListener;

/**
 * Read-only view onto raw fields and bytestream.
 */
public class RawViewer extends AbstractScrollPaneTransactionViewer {

    private final BetterTextArea textArea = new BetterTextArea();

    public RawViewer() {
        textArea.setEditable(false);
        UIUtils.configureTextComponent(textArea);
    }

    @Override
    public String getTitle() {
        return "Raw";
    }

    @Override
    public void clear() {
        super.clear();
        textArea.setText("");
    }

    @Override
    public ViewerContent createContent(Transaction transaction, int side) {
        // The header text comes first. Any body is then appended right after it.
        StringBuffer text = new StringBuffer();

        Fields fields = AbstractTransactionViewer.getFields(transaction, side);
        if(fields != null) {
            text.append(fields.toString());
        }

        byte[] body = getBodyBytes(transaction, side);
        if(body != null) {
            // When headers exist, ContentTypes decodes the body using them. Without headers, the
            // body is decoded with the platform default charset.
            if(fields != null) {
                text.append(ContentTypes.decodeText(fields, body));
            } else {
                text.append(new String(body));
            }
        }

        // If there are no headers and no body, there is nothing to show, and null is returned.
        if(text.length() > 0) {
            UserInterfaceConfiguration uiConfig = CharlesContext.getInstance().getConfiguration().getUserInterfaceConfiguration();
            // Line wrap is applied on every call, so a changed setting takes effect the next time
            // the view is built.
            textArea.setLineWrap(uiConfig.isLineWrap());
            textArea.setText(text.toString());
            return new ViewerContent(textArea);
        } else {
            return null;
        }
    }

    @Override
    public boolean canView(Transaction transaction, int side) {
        // Viewable when there are headers or a body. Either one is enough for createContent to
        // produce text.
        return AbstractTransactionViewer.getFields(transaction, side) != null || getBodyBytes(transaction, side) != null;
    }

    @Override
    public void addMouseListener(MouseListener listener) {
        super.addMouseListener(listener);
        textArea.addMouseListener(listener);
    }

    @Override
    public int getPriority() {
        return 0;
    }
}

/*
 * Shows a transaction's request or response headers as editable plain text and writes them back on
 * save. createContent loads the headers selected by flags into the text area and keeps a clone of
 * them. Each document change re-parses the text into that clone and refreshes the attached
 * container, so the transaction's own headers stay untouched until save. save parses the text into
 * the real HttpFields, or resets them when the text is blank. attached and detached set or clear
 * the container that receives the refresh calls.
 */
package com.xk72.charles.gui.transaction.editors;

import com.renleto.CharlesContext;
import com.xk72.charles.gui.lib.BetterTextArea;
import com.xk72.charles.gui.lib.UIUtils;
import com.xk72.charles.gui.transaction.viewers.ViewerContainer;
import com.xk72.charles.gui.transaction.viewers.ViewerLifecycleAware;
import com.xk72.charles.gui.transaction.viewers.lib.AbstractScrollPaneTransactionViewer;
import com.xk72.charles.gui.transaction.viewers.lib.AbstractTransactionViewer;
import com.xk72.charles.gui.transaction.viewers.lib.ViewerContent;
import com.xk72.charles.model.Transaction;
import com.xk72.proxy.Fields;
import com.xk72.proxy.Fields.ParseException;
import com.xk72.proxy.http.HttpFields;
import com.xk72.util.Strings;

import java.awt.event.MouseListener;

/**
 * For viewing/modifying HTTP headers
 */
public class HeadersEditor extends AbstractScrollPaneTransactionViewer implements ViewerLifecycleAware {
    private final BetterTextArea textArea = new BetterTextArea();
    private Transaction transaction;
    private int flags;
    private Fields headerFields;
    /**
     * resetViewport reads this once into a local, so its null check and the refresh call use the
     * same container.
     */
    private volatile ViewerContainer callback;

    public HeadersEditor() {
        this.initialized = false;
        this.textArea.setEditable(true);
        this.textArea.getDocument().addDocumentListener(new HeadersDocumentListener(this));
        UIUtils.configureTextComponent(this.textArea);
    }

    @Override
    public String getTitle() {
        return "Headers";
    }

    @Override
    public int getViewerType() {
        return 4;
    }

    @Override
    public void addMouseListener(MouseListener listener) {
        this.textArea.addMouseListener(listener);
    }

    @Override
    public ViewerContent createContent(Transaction transaction, int flags) {
        this.transaction = transaction;
        this.flags = flags;

        Fields headers = AbstractTransactionViewer.getFields(transaction, flags);
        if (headers != null) {
            // The clone is taken before setText because setText fires document events, and their
            // re-parse writes into headerFields rather than into the transaction's fields.
            this.headerFields = headers.clone();
            // Line endings are normalized to LF before display.
            String text = Strings.normalizeNewlinesToLf(headers.toString());
            this.textArea.setText(text);
            return new ViewerContent(this.textArea);
        } else {
            this.textArea.setText("");
            return new ViewerContent(this.textArea);
        }
    }

    @Override
    public void clear() {
        super.clear();
        this.transaction = null;
        this.textArea.setText("");
    }

    @Override
    public boolean canView(Transaction transaction, int flags) {
        return true;
    }

    @Override
    public int getPriority() {
        return 200;
    }

    @Override
    public boolean save(boolean ignoreError) {
        if (!super.save(ignoreError)) {
            return false;
        } else {
            if (this.transaction != null) {

                Fields headers = AbstractTransactionViewer.getFields(this.transaction, this.flags);
                if (headers != null) {
                    if (!(headers instanceof HttpFields)) {
                        throw new IllegalStateException("HeadersEditor only supports HttpFields");
                    }

                    try {
                        // Bit 1 of flags selects request headers; parseHeaders applies the same
                        // test.
                        boolean isRequest = (this.flags & 1) != 0;
                        String text = this.textArea.getText();
                        // Blank or whitespace-only text clears every header instead of being
                        // parsed.
                        if (text.trim().isEmpty()) {
                            headers.reset();
                        } else {
                            ((HttpFields) headers).parse(text, isRequest);
                        }

                        if (isRequest) {
                            // After a request edit, the transaction recomputes its parsed request
                            // fields from the new headers.
                            this.transaction.updateParsedRequestFields();
                        }
                    } catch (Exception e) {
                        // With ignoreError set, a parse failure is silent, but save still returns
                        // false.
                        if (!ignoreError) {
                            CharlesContext.getInstance().error("Failed to parse headers: " + e.getMessage());
                        }

                        return false;
                    }
                }
            }

            return true;
        }
    }

    @Override
    public void attached(ViewerContainer container) {
        this.callback = container;
    }

    @Override
    public void detached(ViewerContainer container) {
        this.callback = null;
    }

    protected void resetViewport() {
        ViewerContainer container = this.callback;
        if (container != null) {
            try {
                // A failed parse, which is common while a header is half typed, is swallowed and
                // skips the refresh.
                this.parseHeaders(this.textArea.getText());
                container.refresh();
            } catch (Throwable ignored) {
            }

        }
    }

    private void parseHeaders(String text) throws ParseException {
        this.headerFields.parse(text, (this.flags & 1) != 0);
    }
}

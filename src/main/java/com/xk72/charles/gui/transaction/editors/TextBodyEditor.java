/*
 * Shows a transaction body as editable plain text and writes the edited text back on save.
 * createContent decodes the body bytes using the transaction's header fields, records the
 * transaction and row, and fills the shared text area. save later reads that same area and stores
 * its text against the recorded transaction and row, so save has nothing to write until
 * createContent has run. Line wrap and the line number margin follow the user interface
 * configuration each time content is created.
 */
package com.xk72.charles.gui.transaction.editors;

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

import org.bounce.text.LineNumberMargin;

public class TextBodyEditor extends AbstractScrollPaneTransactionViewer {
    /**
     * A single text area is reused for every transaction shown, and clear empties it between uses.
     */
    private final BetterTextArea textArea = new BetterTextArea();
    private final LineNumberMargin lineNumbers;

    private Transaction transaction;
    private int row;

    public TextBodyEditor() {
        textArea.setEditable(true);
        UIUtils.configureTextComponent(textArea);
        // The margin is built once around the text area and is attached only when line numbers are
        // enabled.
        lineNumbers = new LineNumberMargin(textArea);
    }

    @Override
    public String getTitle() {
        return "Text";
    }

    @Override
    public void clear() {
        super.clear();
        textArea.setText("");
    }

    @Override
    public boolean canView(Transaction transaction, int row) {
        // Every transaction and row is accepted, so this editor is offered for any body.
        return true;
    }

    @Override
    public ViewerContent createContent(Transaction transaction, int row) {
        this.transaction = transaction;
        this.row = row;
        Fields headers = AbstractTransactionViewer.getFields(transaction, row);
        // A null body becomes empty text instead of being passed to the decoder.
        byte[] data = getBodyBytes(transaction, row);

        String text;
        if (data != null)
            text = ContentTypes.decodeText(headers, data);
        else
            text = "";

        UserInterfaceConfiguration uiConfig = CharlesContext.getInstance().getConfiguration().getUserInterfaceConfiguration();

        textArea.setLineWrap(uiConfig.isLineWrap());
        textArea.setText(text);

        // When line numbers are off, null is passed in place of the margin.
        return new ViewerContent(textArea, uiConfig.isShowLineNumbers() ? lineNumbers : null);
    }

    @Override
    public void addMouseListener(MouseListener listener) {
        textArea.addMouseListener(listener);
    }

    @Override
    public int getPriority() {
        return 0;
    }

    @Override
    public boolean save(boolean errorsAsWarnings) {
        // The superclass save runs first, and if it refuses, nothing is written back.
        if (!super.save(errorsAsWarnings))
            return false;

        // Without an earlier createContent there is no transaction, and save reports success
        // without changing anything.
        if (transaction != null) {
            String text = textArea.getText();
            setBodyText(transaction, row, text);
        }

        return true;
    }
}

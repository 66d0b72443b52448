/*
 * Edits a transaction body as XML text in an editor pane with a folding margin and stores the
 * edited text on save. createContent records the transaction and row, loads the body text into the
 * pane and resets the caret. save reads the pane back and writes it against the recorded
 * transaction and row. The margin is shown only when line numbers are enabled in the user
 * interface configuration.
 */
package com.xk72.charles.gui.transaction.editors;

import com.renleto.CharlesContext;
import com.xk72.charles.config.UserInterfaceConfiguration;
import com.xk72.charles.gui.lib.AntiAliasingJEditorPane;
import com.xk72.charles.gui.lib.UIUtils;
import com.xk72.charles.gui.transaction.viewers.lib.ViewerContent;
import com.xk72.charles.gui.transaction.viewers.xml.AbstractXmlViewer;
import com.xk72.charles.model.Transaction;

import java.awt.event.MouseListener;
import java.io.IOException;

import javax.swing.JEditorPane;

import org.bounce.text.xml.XMLFoldingMargin;

public class XmlBodyEditor extends AbstractXmlViewer {
    private final JEditorPane textPane = new AntiAliasingJEditorPane();
    private final XMLFoldingMargin foldingMargin;

    private Transaction transaction;
    private int row;

    public XmlBodyEditor() {
        textPane.setEditable(true);

        try {
            // The margin constructor declares IOException, which is rethrown unchecked so
            // construction fails instead of leaving the final field unassigned.
            foldingMargin = new XMLFoldingMargin(textPane);
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }

        UIUtils.configureXmlEditor(textPane, false);
    }

    @Override
    public String getTitle() {
        return "XML Text";
    }

    @Override
    protected String getBodyText(Transaction transaction, int row) {
        // A null body is mapped to the empty string, so the pane shows empty text for a missing
        // body.
        String content = super.getBodyText(transaction, row);
        if (content == null)
            return "";
        else
            return content;
    }

    @Override
    public ViewerContent createContent(Transaction transaction, int row) {
        this.transaction = transaction;
        this.row = row;
        String content = getBodyText(transaction, row);

        UserInterfaceConfiguration uiConfig = CharlesContext.getInstance().getConfiguration().getUserInterfaceConfiguration();

        // Line wrap is always forced off here, and the configuration is read only for the line
        // number setting.
        UIUtils.updateLineWrap(textPane, false);
        textPane.setText(content);
        // Collapsing the selection to offset 0 puts the caret at the start of the new text.
        textPane.setSelectionStart(0);
        textPane.setSelectionEnd(0);
        textPane.invalidate();

        return new ViewerContent(textPane, uiConfig.isShowLineNumbers() ? foldingMargin : null);
    }

    @Override
    public void addMouseListener(MouseListener listener) {
        textPane.addMouseListener(listener);
    }

    @Override
    public boolean save(boolean errorsAsWarnings) {
        if (!super.save(errorsAsWarnings))
            return false;

        // If createContent never ran, save writes nothing and still returns true.
        if (transaction != null) {
            String text = textPane.getText();
            setBodyText(transaction, row, text);
        }

        return true;
    }
}

/*
 * Read-only text view of the decoded body of one side of a transaction. A line-number margin is
 * optional. The text area is built once and reused. createContent refills it and reads the
 * line-wrap and line-number settings from the user interface configuration on each call. Find hits
 * of two kinds get a score, and a selected hit is shown by HitSelector2 on the event thread, which
 * reads the package-visible text area directly.
 */
package com.xk72.charles.gui.transaction.viewers.gen;

import com.renleto.CharlesContext;
import com.xk72.charles.config.UserInterfaceConfiguration;
import com.xk72.charles.gui.find.ModelNodeHit;
import com.xk72.charles.gui.lib.BetterTextArea;
import org.bounce.text.LineNumberMargin;
import com.xk72.charles.gui.lib.UIUtils;
import com.xk72.charles.gui.transaction.viewers.lib.AbstractScrollPaneTransactionViewer;
import com.xk72.charles.gui.transaction.viewers.lib.AbstractTransactionViewer;
import com.xk72.charles.gui.transaction.viewers.lib.ViewerContent;
import com.xk72.charles.lib.ContentTypes;
import com.xk72.charles.model.Transaction;
import com.xk72.proxy.Fields;

import java.awt.event.MouseListener;

import javax.swing.SwingUtilities;

/**
 * Read-only view onto the body bytestream as text.
 */
public class TextViewer extends AbstractScrollPaneTransactionViewer {

    /**
     * Package-private so that HitSelector2 can focus and select text in it.
     */
    final BetterTextArea textArea = new BetterTextArea();
    /**
     * Built once in the constructor around the text area. createContent only decides whether to
     * pass it along.
     */
    private final LineNumberMargin lineNumbers;

    public TextViewer() {
        textArea.setEditable(false);
        UIUtils.configureTextComponent(textArea);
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
    public boolean canView(Transaction transaction, int kind) {
        // Checks only for a body stream. createContent uses the body bytes and returns null when
        // they are absent.
        return getBodyStream(transaction, kind) != null;
    }

    @Override
    public ViewerContent createContent(Transaction transaction, int kind) {
        Fields fields = AbstractTransactionViewer.getFields(transaction, kind);
        byte[] body = getBodyBytes(transaction, kind);

        if(body != null) {
            // The fields passed to decodeText may be null when the side has no headers.
            String text = ContentTypes.decodeText(fields, body);

            // config
            UserInterfaceConfiguration uiConfig = CharlesContext.getInstance().getConfiguration().getUserInterfaceConfiguration();
            textArea.setLineWrap(uiConfig.isLineWrap());

            // content
            textArea.setText(text);

            // The margin goes into the content only when line numbers are switched on in the
            // configuration.
            return new ViewerContent(textArea, uiConfig.isShowLineNumbers() ? lineNumbers : null);
        } else {
            return null;
        }
    }

    @Override
    public Integer getHitScore(ModelNodeHit hit) {
        // Returns a score of 0 for hits whose where value is 2 or 8. For any other hit it returns
        // null.
        if(hit.getWhere() == 2 || hit.getWhere() == 8) {
            return 0;
        }
        return null;
    }

    @Override
    public void onNodeHit(ModelNodeHit hit) {
        // select the hit later on the event thread
        SwingUtilities.invokeLater(new HitSelector2(this, hit));
    }

    @Override
    public void addMouseListener(MouseListener listener) {
        textArea.addMouseListener(listener);
    }

    @Override
    public int getPriority() {
        // Returns a fixed priority of 90, compared with 0 for RawViewer and 70 for the cookie
        // viewers.
        return 90;
    }

}

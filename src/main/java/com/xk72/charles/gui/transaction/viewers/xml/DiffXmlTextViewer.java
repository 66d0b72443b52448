/*
 * Shows a line-by-line diff of the formatted XML text of a transaction and of the transaction
 * stored under its "Transaction.Diff" property. createContent formats both sides with formatXml
 * and splits them into lines. It computes the change steps with SequenceDiff and hands lines and
 * steps to a DiffPanel that is reused across loads. showResult places that content in the panel
 * that getComponent returns, and clear resets both.
 */
package com.xk72.charles.gui.transaction.viewers.xml;

import com.xk72.charles.gui.transaction.diff.DiffPanel;
import com.xk72.charles.gui.transaction.viewers.lib.ViewerContent;
import com.xk72.charles.model.Transaction;

import java.awt.BorderLayout;
import java.io.IOException;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class DiffXmlTextViewer extends XmlTextViewer {
    private final JPanel panel;
    /**
     * The one DiffPanel is shared by every load, so clear must reset it as well as the host panel.
     */
    private final DiffPanel diffView = new DiffPanel();

    public DiffXmlTextViewer() {
        panel = new JPanel(new BorderLayout());
    }

    public boolean canView(Transaction transaction, int part) {
        final Transaction diff = (Transaction)transaction.getProperty("Transaction.Diff");
        // The counterpart is checked before this transaction. Both must pass the XML check.
        return diff != null && super.canView(diff, part) && super.canView(transaction, part);
    }

    public ViewerContent createContent(Transaction transaction, int part) {
        ViewerContent content;

        final Transaction diff = (Transaction)transaction.getProperty("Transaction.Diff");
        try {
            String left = formatXml(transaction, part);
            // A side with no body gives null, so nothing is shown rather than an error.
            if (left == null) return null;
            String right = formatXml(diff, part);
            if (right == null) return null;

            // String.split drops trailing empty strings, so a final newline does not add an empty
            // last line to either side.
            final String[] lefts = left.split("\n");
            final String[] rights = right.split("\n");

            org.galrovia.SequenceDiff engine = new org.galrovia.SequenceDiff(lefts, rights);
            final List steps = engine.getChanges();

            diffView.showDiff(lefts, rights, steps);

            content = new ViewerContent(diffView.getComponent());
        } catch (SAXParseException e) {
            content = createErrorView(transaction, part, e);
        } catch (ParserConfigurationException e) {
            content = createErrorView(transaction, part, e);
        } catch (SAXException e) {
            content = createErrorView(transaction, part, e);
        } catch (IOException e) {
            content = createErrorView(transaction, part, e);
        }

        return content;
    }

    public JComponent getComponent() {
        return panel;
    }

    protected void showResult(Transaction transaction, int part, ViewerContent content) {
        panel.removeAll();

        if (content != null) {
            panel.add(content.getMainView(), BorderLayout.CENTER);
        }
    }

    public void clear() {
        // The inherited state, the shared diff view and the host panel are all reset, so no
        // earlier diff lingers.
        super.clear();
        diffView.clear();

        panel.removeAll();
    }
}

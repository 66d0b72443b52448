/*
 * Shows the XML body of a transaction and of the transaction stored under its "Transaction.Diff"
 * property side by side, as tree tables with differences marked. createContent parses both sides
 * with loadContent and builds XMLTreeModels. DiffTreeTableModel.diff turns them into two models
 * using DiffNodeComparator. The two tables sit in a shared split pane, with scrolling and tree
 * expansion kept in step. showResult puts that content into the panel that getComponent returns,
 * and clear empties it.
 */
package com.xk72.charles.gui.transaction.viewers.xml;

import com.xk72.charles.gui.lib.ScrollPaneSynchronizer;
import com.xk72.charles.gui.lib.TableUtils;
import com.xk72.charles.gui.lib.TreeUtils;
import com.xk72.charles.gui.transaction.diff.DiffTreeTableModel;
import com.xk72.charles.gui.transaction.diff.DiffJTreeTable;
import com.xk72.charles.gui.transaction.viewers.lib.ViewerContent;
import com.xk72.charles.model.Transaction;

import java.awt.BorderLayout;
import java.io.IOException;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class DiffXMLTreeBodyViewer extends XmlTreeViewer {
    /**
     * This is the host-facing container. showResult and clear replace its children.
     */
    private final JPanel panel;
    /**
     * A single split pane is reused across loads. Each createContent call replaces its left and
     * right components, and a resize weight of 0.5 shares extra width evenly between them.
     */
    private final JSplitPane splitPane;

    public DiffXMLTreeBodyViewer() {
        panel = new JPanel(new BorderLayout());

        splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
        splitPane.setResizeWeight(0.5d);
    }

    public boolean canView(Transaction transaction, int part) {
        final Transaction diff = (Transaction)transaction.getProperty("Transaction.Diff");
        // The counterpart must exist, and both it and this transaction must pass the XML check, or
        // the viewer is not offered.
        return diff != null && super.canView(diff, part) && super.canView(transaction, part);
    }

    public ViewerContent createContent(Transaction transaction, int part) {
        ViewerContent content;

        try {
            final Transaction diff = (Transaction)transaction.getProperty("Transaction.Diff");
            Document left = loadContent(transaction, part);
            // A missing body on either side gives null, with no error view.
            if (left == null) return null;
            Document right = loadContent(diff, part);
            if (right == null) return null;

            // The diff returns two models: index 0 for the left (this transaction) and index 1 for
            // the right (the counterpart).
            DiffTreeTableModel[] trees = DiffTreeTableModel.diff(new XMLTreeModel(left), new XMLTreeModel(right), new DiffNodeComparator());

            DiffJTreeTable leftTable = new DiffJTreeTable(trees[0]) {
                public void doLayout() {
                    // On every layout pass, column 0 is packed and column 2 is handed to
                    // fillColumn before the default layout runs. The right table repeats this so
                    // both sides size alike.
                    TableUtils.packColumn(this, 0, 5);
                    TableUtils.fillColumn(this, 2);
                    super.doLayout();
                }
            };
            setContent(leftTable);
            leftTable.prepareStyle();

            DiffJTreeTable rightTable = new DiffJTreeTable(trees[1]) {
                public void doLayout() {
                    TableUtils.packColumn(this, 0, 5);
                    TableUtils.fillColumn(this, 2);
                    super.doLayout();
                }
            };
            setContent(rightTable);
            rightTable.prepareStyle();

            // keep scrolling and tree expansion of both sides in step
            JScrollPane leftScroller = new JScrollPane(leftTable);
            JScrollPane rightScroller = new JScrollPane(rightTable);
            ScrollPaneSynchronizer.synchronize(leftScroller, rightScroller);

            TreeUtils.linkTrees(leftTable.getTree(), rightTable.getTree(), false);

            splitPane.setLeftComponent(leftScroller);
            splitPane.setRightComponent(rightScroller);

            // Only the left root is expanded here. The right tree follows through the expansion
            // link set up just above.
            leftTable.getTree().expandRow(0);

            content = new ViewerContent(splitPane);
        } catch (SAXException e) {
            // Parse and I/O failures become an error view instead of escaping the viewer.
            content = createErrorView(transaction, part, e);
        } catch (ParserConfigurationException e) {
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
        // Clearing first means only the latest result is shown. A null content leaves the panel
        // empty.
        panel.removeAll();

        if (content != null) {
            panel.add(content.getMainView(), BorderLayout.CENTER);
        }
    }

    public void clear() {
        super.clear();

        panel.removeAll();
    }
}

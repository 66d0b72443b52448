/*
 * Shows the Set-Cookie headers of one side of a transaction as a name/value tree table, grouped
 * into permanent and session cookies. createTreeTableModel and configureTreeTable are protected
 * steps that createContent calls in that order. A subclass can change the model or how the table
 * is wired and installed. Each cookie node lists its standard attributes and, if present, an
 * "Other attributes" node with the remaining name/value pairs.
 */
package com.xk72.charles.gui.transaction.viewers.gen;

import com.xk72.charles.gui.lib.CharlesBasicTreeCellRenderer;
import com.xk72.charles.gui.lib.DoubleClickDetailListener;
import com.xk72.charles.gui.lib.TreeUtils;
import com.xk72.charles.gui.lib.treetable.ColumnTreeTableModel;
import com.xk72.charles.gui.lib.treetable.DefaultTreeTableNode;
import com.xk72.charles.gui.lib.treetable.JTreeTable;
import com.xk72.charles.gui.lib.treetable.TreeTableModel;
import com.xk72.charles.gui.lib.treetable.TreeTableNode;
import com.xk72.charles.gui.transaction.viewers.lib.AbstractScrollPaneTransactionViewer;
import com.xk72.charles.gui.transaction.viewers.lib.AbstractTransactionViewer;
import com.xk72.charles.gui.transaction.viewers.lib.ViewerContent;
import com.xk72.charles.lib.cookies.CookieList;
import com.xk72.charles.lib.cookies.CookiePair;
import com.xk72.charles.lib.cookies.SetCookie;
import com.xk72.charles.model.Transaction;
import com.xk72.proxy.Fields;

import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JTable;
import javax.swing.tree.TreePath;

public class SetCookieViewer extends AbstractScrollPaneTransactionViewer {

    protected JTreeTable treeTable;

    @Override
    public String getTitle() {
        return "Set Cookie";
    }

    @Override
    public int getViewerType() {
        return 4;
    }

    @Override
    public int getPriority() {
        return 70;
    }

    @Override
    public boolean canView(Transaction transaction, int kind) {
        // Only the Set-Cookie header counts here. Cookie and Set-Cookie2 headers alone do not make
        // this viewer apply.
        Fields fields = AbstractTransactionViewer.getFields(transaction, kind);
        if(fields != null) {
            return fields.get("Set-Cookie") != null;
        }
        return false;
    }

    @Override
    public ViewerContent createContent(Transaction transaction, int kind) {
        // Parses the same fields that canView checked, so createContent expects canView to have
        // returned true first.
        List<SetCookie> setCookies = SetCookie.parseSetCookies(AbstractTransactionViewer.getFields(transaction, kind));

        TreeTableModel model = createTreeTableModel(setCookies);

        treeTable = new JTreeTable(model) {
            @Override
            public String getToolTipText(MouseEvent event) {
                TreePath treePath = treeTable.getTree().getPathForLocation(event.getX(), event.getY());
                // The editor's model has nodes of its own, which get no tooltip.
                if(treePath != null && treePath.getLastPathComponent() instanceof TreeTableNode) {
                    TreeTableNode node = (TreeTableNode)treePath.getLastPathComponent();
                    if(node.isLeaf()) {
                        int column = treeTable.getColumnModel().getColumnIndexAtX(event.getX());

                        return "" + node.getValueAt(column);
                    }
                }
                return null;
            }
        };
        // The root is hidden, so the group nodes appear as the top rows.
        treeTable.getTree().setRootVisible(false);
        treeTable.getTree().setShowsRootHandles(true);
        treeTable.getTree().setCellRenderer(new CharlesBasicTreeCellRenderer());
        treeTable.setTableHeader(null);
        // Listener and content setup go through configureTreeTable so that a subclass can change them.
        configureTreeTable(treeTable);
        // The tree is expanded after configureTreeTable has run.
        TreeUtils.setExpanded(treeTable.getTree(), true);

        return new ViewerContent(treeTable);
    }

    /**
     * Splits cookies by SetCookie.isSessionCookie and builds a hidden root with a Permanent group
     * and then a Session group. Each group appears only when it has members, so an empty input
     * gives a root with no children.
     */
    protected TreeTableModel createTreeTableModel(List<SetCookie> setCookies) {
        List<SetCookie> permanent = new ArrayList<SetCookie>();
        List<SetCookie> session = new ArrayList<SetCookie>();

        for(SetCookie cookie : setCookies) {
            if(cookie.isSessionCookie()) {
                session.add(cookie);
            } else {
                permanent.add(cookie);
            }
        }

        DefaultTreeTableNode root = new DefaultTreeTableNode("Root");
        if(!permanent.isEmpty()) {
            DefaultTreeTableNode permanentNode = new DefaultTreeTableNode("Permanent Cookies");
            addCookieNodes(permanentNode, permanent);
            root.add(permanentNode);
        }
        if(!session.isEmpty()) {
            DefaultTreeTableNode sessionNode = new DefaultTreeTableNode("Session Cookies");
            addCookieNodes(sessionNode, session);
            root.add(sessionNode);
        }
        ColumnTreeTableModel model = new ColumnTreeTableModel(root);
        model.addColumn("Name");
        model.addColumn("Value");
        return model;
    }

    protected void configureTreeTable(JTreeTable treeTable) {
        // Double-click handling is added here rather than in createContent, so an override that
        // replaces this method also decides whether it is present.
        treeTable.addMouseListener(new DoubleClickDetailListener(1, 0));
        setContent((JTable)treeTable);
    }

    /**
     * Adds one node per cookie with its value in the Value column. Attribute rows follow in a
     * fixed order, and null attributes are left out.
     */
    private void addCookieNodes(DefaultTreeTableNode parent, List<SetCookie> cookies) {
        for(SetCookie cookie : cookies) {
            DefaultTreeTableNode cookieNode = new DefaultTreeTableNode(cookie.getName(), new String[] {cookie.getValue()});
            addAttributeNode(cookieNode, "Expires", cookie.getExpires());
            addAttributeNode(cookieNode, "Max Age", cookie.getMaxAge());
            addAttributeNode(cookieNode, "Domain", cookie.getDomain());
            addAttributeNode(cookieNode, "Path", cookie.getPath());
            // Secure and Http Only appear only when set, with the value "true".
            if(cookie.isSecure()) {
                addAttributeNode(cookieNode, "Secure", "true");
            }
            if(cookie.isHttpOnly()) {
                addAttributeNode(cookieNode, "Http Only", "true");
            }
            addAttributeNode(cookieNode, "Comment", cookie.getComment());

            CookieList extraAttributes = cookie.getExtraAttributes();
            // The "Other attributes" node is added whenever the list is non-null, even if every
            // pair is skipped for a null value.
            if(extraAttributes != null) {
                DefaultTreeTableNode otherAttributes = new DefaultTreeTableNode("Other attributes");
                for(CookiePair pair : extraAttributes.getPairs()) {
                    addAttributeNode(otherAttributes, pair.getName(), pair.getValue());
                }
                cookieNode.add(otherAttributes);
            }

            parent.add(cookieNode);
        }
    }

    /**
     * A null value adds no row, so missing attributes never show as empty rows.
     */
    private void addAttributeNode(DefaultTreeTableNode node, String title, String value) {
        if(value != null) {
            node.add(new DefaultTreeTableNode(title, new String[] {value}));
        }
    }

}

/*
 * Header viewer (type 4) that shows one tree with the URL's query parameters and the cookies of
 * the side being viewed. canView accepts a transaction when it has a query string or the side's
 * cookie header. createContent builds a fresh tree on each call: a Query String group, then a
 * Cookies group for a request or a Set Cookies group for a response. It installs that tree as a
 * new model into the single shared tree table, expands it, and wraps the table in a ViewerContent.
 */
package com.xk72.charles.gui.transaction.viewers.gen;

import com.xk72.charles.gui.lib.CharlesBasicTreeCellRenderer;
import com.xk72.charles.gui.lib.DoubleClickDetailListener;
import com.xk72.charles.gui.lib.TableUtils;
import com.xk72.charles.gui.lib.TreeUtils;
import com.xk72.charles.gui.lib.treetable.ColumnTreeTableModel;
import com.xk72.charles.gui.lib.treetable.DefaultTreeTableNode;
import com.xk72.charles.gui.lib.treetable.JTreeTable;
import com.xk72.charles.gui.transaction.viewers.lib.AbstractScrollPaneTransactionViewer;
import com.xk72.charles.gui.transaction.viewers.lib.AbstractTransactionViewer;
import com.xk72.charles.gui.transaction.viewers.lib.ViewerContent;
import com.xk72.charles.lib.ContentTypes;
import com.xk72.charles.lib.NameValuePair;
import com.xk72.charles.lib.UrlEncodedParser;
import com.xk72.charles.lib.cookies.Cookie;
import com.xk72.charles.lib.cookies.SetCookie;
import com.xk72.charles.model.Transaction;
import com.xk72.proxy.Fields;

import java.awt.event.MouseListener;

/**
 * The compact replacement for the query string and cookie tabs: one tree with the query
 * parameters and the cookies of the side shown (the Cookie header of a request, the Set-Cookie
 * headers of a response).
 */
public class CombinedRequestViewer extends AbstractScrollPaneTransactionViewer {
    /**
     * One tree table is reused for every transaction, and createContent replaces its model. On
     * layout, the name column is packed and the value column fills the rest.
     */
    private final JTreeTable treeTable = new JTreeTable(new ColumnTreeTableModel(new DefaultTreeTableNode("Root"))) {
        @Override
        public void doLayout() {
            TableUtils.packColumn(this, 0, 5);
            TableUtils.fillColumn(this, 1);
            super.doLayout();
        }
    };

    public CombinedRequestViewer() {
        // The root is hidden and root handles are shown, so the groups appear as top-level
        // expandable rows.
        treeTable.getTree().setRootVisible(false);
        treeTable.getTree().setShowsRootHandles(true);
        treeTable.getTree().setCellRenderer(new CharlesBasicTreeCellRenderer());
        treeTable.addMouseListener(new DoubleClickDetailListener(1, 0));
    }

    @Override
    public String getTitle() {
        return "Query & Cookies";
    }

    @Override
    public int getViewerType() {
        return 4;
    }

    @Override
    public void addMouseListener(MouseListener listener) {
        // Listeners are attached to the tree table so they receive clicks on its rows.
        treeTable.addMouseListener(listener);
    }

    /**
     * The query is everything after the first '?', so "/a?x=1&y=2" gives "x=1&y=2". A file ending
     * in '?' gives an empty string rather than null, while no '?' or no file gives null.
     */
    private static String getQuery(Transaction transaction) {
        String file = transaction.getFile();
        return file != null && file.indexOf('?') != -1 ? file.substring(file.indexOf('?') + 1) : null;
    }

    @Override
    public boolean canView(Transaction transaction, int what) {
        Fields fields = AbstractTransactionViewer.getFields(transaction, what);
        // Bit 1 set means the request side, which uses the Cookie header; otherwise the response's
        // Set-Cookie header is checked.
        String cookieHeader = (what & 1) != 0 ? Cookie.HEADER : SetCookie.SET_COOKIE_HEADER;
        // The query is checked on both sides, so the response view of a URL with a query is still
        // offered.
        return getQuery(transaction) != null || (fields != null && fields.getField(cookieHeader) != null);
    }

    @Override
    public ViewerContent createContent(Transaction transaction, int what) {
        Fields fields = AbstractTransactionViewer.getFields(transaction, what);
        DefaultTreeTableNode root = new DefaultTreeTableNode("Root");

        String query = getQuery(transaction);
        if (query != null) {
            // Parameters are decoded with the charset from this side's headers, or a null charset
            // when there are no headers.
            UrlEncodedParser parser = new UrlEncodedParser(query, fields != null ? ContentTypes.getCharset(fields) : null);
            DefaultTreeTableNode queryNode = new DefaultTreeTableNode("Query String");
            for (NameValuePair pair : parser.getParameters()) {
                queryNode.add(new DefaultTreeTableNode(pair.getName(), pair.getValue()));
            }
            root.add(queryNode);
        }

        if (fields != null) {
            // On the request side, cookies come from the Cookie header.
            if ((what & 1) != 0) {
                if (fields.getField(Cookie.HEADER) != null) {
                    DefaultTreeTableNode cookiesNode = new DefaultTreeTableNode("Cookies");
                    for (Cookie cookie : Cookie.fromFields(fields)) {
                        cookiesNode.add(new DefaultTreeTableNode(cookie.getName(), cookie.getValue()));
                    }
                    root.add(cookiesNode);
                }
            } else if (fields.getField(SetCookie.SET_COOKIE_HEADER) != null) {
                // On the response side, each Set-Cookie header contributes its name and value;
                // other cookie attributes are not shown.
                DefaultTreeTableNode cookiesNode = new DefaultTreeTableNode("Set Cookies");
                for (SetCookie cookie : SetCookie.parseSetCookies(fields)) {
                    cookiesNode.add(new DefaultTreeTableNode(cookie.getName(), cookie.getValue()));
                }
                root.add(cookiesNode);
            }
        }

        // A new model is built for each transaction, and its columns must be added before it is
        // installed.
        ColumnTreeTableModel model = new ColumnTreeTableModel(root);
        model.addColumn("Name");
        model.addColumn("Value");
        treeTable.setTreeTableModel(model);
        // Every group is expanded so parameters and cookies are visible without clicking.
        TreeUtils.setExpanded(treeTable.getTree(), true);
        return new ViewerContent(treeTable);
    }
}

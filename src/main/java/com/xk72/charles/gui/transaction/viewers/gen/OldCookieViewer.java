/*
 * Builds a name/value tree table of the cookies in the headers of one side of a transaction.
 * Cookie header values go straight under a hidden root. Parsed Set-Cookie values are split into a
 * "Permanent Cookies" group and a "Session Cookies" group, and each Set-Cookie node gets one child
 * per attribute that is present. The table replaces the scroll pane content and is fully expanded
 * each time createContent runs.
 */
package com.xk72.charles.gui.transaction.viewers.gen;

import com.xk72.charles.gui.lib.CharlesBasicTreeCellRenderer;
import com.xk72.charles.gui.lib.DoubleClickDetailListener;
import com.xk72.charles.gui.lib.TreeUtils;
import com.xk72.charles.gui.lib.treetable.ColumnTreeTableModel;
import com.xk72.charles.gui.lib.treetable.DefaultTreeTableNode;
import com.xk72.charles.gui.lib.treetable.JTreeTable;
import com.xk72.charles.gui.lib.treetable.TreeTableNode;
import com.xk72.charles.gui.transaction.viewers.lib.AbstractScrollPaneTransactionViewer;
import com.xk72.charles.gui.transaction.viewers.lib.AbstractTransactionViewer;
import com.xk72.charles.gui.transaction.viewers.lib.ViewerContent;
import com.xk72.charles.lib.cookies.Cookie;
import com.xk72.charles.lib.cookies.SetCookie;
import com.xk72.charles.model.Transaction;
import com.xk72.proxy.Fields;

import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.tree.TreePath;

public class OldCookieViewer extends AbstractScrollPaneTransactionViewer {

    public static final String COOKIE_HEADER = "Cookie";
    public static final String SET_COOKIE_HEADER = "Set-Cookie";
    public static final String SET_COOKIE2_HEADER = "Set-Cookie2";
    private JTreeTable treeTable;

    @Override
    public String getTitle() {
        return "_Cookies_";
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
    public ViewerContent createContent(Transaction transaction, int side) {
        // The same Fields object feeds both parsers, so a side with Cookie and Set-Cookie headers
        // shows both kinds of cookie.
        Fields fields = AbstractTransactionViewer.getFields(transaction, side);
        List<Cookie> cookies = Cookie.fromFields(fields);
        List<SetCookie> setCookies = SetCookie.parseSetCookies(fields);

        List<Cookie> permanent = new ArrayList<Cookie>();
        List<Cookie> session = new ArrayList<Cookie>();

        // A Set-Cookie with neither Max-Age nor Expires counts as a session cookie, and either one
        // makes it permanent. For example, "a=1; Max-Age=60" goes to permanent and "b=2" goes to
        // session.
        for(SetCookie cookie : setCookies) {
            if(cookie.getMaxAge() == null && cookie.getExpires() == null) {
                session.add(cookie);
            } else {
                permanent.add(cookie);
            }
        }

        DefaultTreeTableNode root = new DefaultTreeTableNode("Root");
        // Plain cookies are added first, straight under the root, so they come before the two
        // groups.
        addCookieNodes(root, cookies);
        // A group node is added only when it has members, so an empty group never appears.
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

        // The tooltip of a leaf shows the text of the column under the mouse. Group and cookie
        // nodes that have children get no tooltip.
        treeTable = new JTreeTable(model) {
            @Override
            public String getToolTipText(MouseEvent event) {
                TreePath treePath = treeTable.getTree().getPathForLocation(event.getX(), event.getY());
                if(treePath != null) {
                    TreeTableNode node = (TreeTableNode)treePath.getLastPathComponent();
                    if(node.isLeaf()) {
                        int column = treeTable.getColumnModel().getColumnIndexAtX(event.getX());

                        return "" + node.getValueAt(column);
                    }
                }
                return null;
            }
        };
        // The root is hidden, so top-level cookies and group nodes appear as the first rows.
        treeTable.getTree().setRootVisible(false);
        // Expand handles are shown only when a group exists. Plain cookies from the Cookie header
        // are leaves.
        treeTable.getTree().setShowsRootHandles(!permanent.isEmpty() || !session.isEmpty());
        treeTable.addMouseListener(new DoubleClickDetailListener(1, 0));
        treeTable.getTree().setCellRenderer(new CharlesBasicTreeCellRenderer());
        // Removing the header hides the Name and Value column titles.
        treeTable.setTableHeader(null);
        setContent(treeTable);
        TreeUtils.setExpanded(treeTable.getTree(), true);
        return new ViewerContent(treeTable);
    }

    /**
     * Adds one node per cookie with its value in the Value column. Only SetCookie instances get
     * attribute children, in a fixed order: Expires, Max Age, Domain, Path, Secure, Http Only,
     * Comment.
     */
    private void addCookieNodes(DefaultTreeTableNode parent, List<Cookie> cookies) {
        for(Cookie cookie : cookies) {
            DefaultTreeTableNode cookieNode = new DefaultTreeTableNode(cookie.getName(), new String[] {cookie.getValue()});
            if(cookie instanceof SetCookie) {
                SetCookie setCookie = (SetCookie)cookie;

                addAttributeNode(cookieNode, "Expires", setCookie.getExpires());
                addAttributeNode(cookieNode, "Max Age", setCookie.getMaxAge());
                addAttributeNode(cookieNode, "Domain", setCookie.getDomain());
                addAttributeNode(cookieNode, "Path", setCookie.getPath());
                // Secure and Http Only are flags, so a row is added only when they are set, with
                // the value "true".
                if(setCookie.isSecure()) {
                    addAttributeNode(cookieNode, "Secure", "true");
                }
                if(setCookie.isHttpOnly()) {
                    addAttributeNode(cookieNode, "Http Only", "true");
                }
                addAttributeNode(cookieNode, "Comment", setCookie.getComment());
            }

            parent.add(cookieNode);
        }
    }

    /**
     * Skips null values, so only the attributes a cookie actually carries become rows.
     */
    private void addAttributeNode(DefaultTreeTableNode node, String title, String value) {
        if(value != null) {
            node.add(new DefaultTreeTableNode(title, new String[] {value}));
        }
    }

    /**
     * True when the side has any of the Cookie, Set-Cookie or Set-Cookie2 headers. With no fields
     * it is false.
     */
    @Override
    public boolean canView(Transaction transaction, int kind) {
        Fields fields = AbstractTransactionViewer.getFields(transaction, kind);
        if(fields != null) {
            return fields.get(COOKIE_HEADER) != null || fields.get(SET_COOKIE_HEADER) != null || fields.get(SET_COOKIE2_HEADER) != null;
        }
        return false;
    }

}

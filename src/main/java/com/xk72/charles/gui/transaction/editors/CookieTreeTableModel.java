package com.xk72.charles.gui.transaction.editors;

import com.renleto.CharlesContext;
import com.xk72.charles.gui.lib.treetable.AbstractTreeTableModel;
import com.xk72.charles.gui.lib.treetable.TreeTableModel;
import com.xk72.charles.lib.cookies.Cookie;
import com.xk72.charles.lib.cookies.CookieOptions;
import com.xk72.charles.lib.cookies.IllegalCookieValueException;

import java.util.List;

/**
 * Tree model over a shared cookie list. The root holds the cookies, and each cookie has exactly
 * seven attribute children.
 */
public class CookieTreeTableModel extends AbstractTreeTableModel {
    private List<Cookie> cookies;
    final SetCookieEditor owner;

    CookieTreeTableModel(SetCookieEditor setCookieEditor, List list) {
        super(new Object());
        this.owner = setCookieEditor;
        this.cookies = list;
    }

    public List<Cookie> getCookies() {
        return this.cookies;
    }

    @Override
    public int getColumnCount() {
        return 2;
    }

    @Override
    public String getColumnName(int column) {
        return column == 0 ? "Name" : "Value";
    }

    @Override
    public Class<?> getColumnClass(int column) {
        return column == 0 ? TreeTableModel.class : Object.class;
    }

    @Override
    public Object getValueAt(Object node, int column) {
        if (node instanceof Cookie) {
            switch (column) {
                // Column -1 is not a visible column; it returns the cookie behind a row so popup
                // menus can find it.
                case -1:
                    return node;
                case 0:
                    return ((Cookie) node).getName();
                case 1:
                    return ((Cookie) node).getValue();
            }
        } else if (node instanceof CookieAttribute) {
            switch (column) {
                case -1:
                    return ((CookieAttribute) node).cookie;
                case 0:
                    return ((CookieAttribute) node).getName();
                case 1:
                    return ((CookieAttribute) node).getValue();
            }
        }

        return null;
    }

    @Override
    public int getChildCount(Object parent) {
        if (parent == this.root) {
            return this.cookies.size();
        } else if (parent instanceof Cookie) {
            // Must match the seven cases in getChild; changing one without the other breaks the
            // tree.
            return 7;
        } else {
            return parent instanceof CookieAttribute ? 0 : 0;
        }
    }

    @Override
    public Object getChild(Object parent, int index) {
        if (parent == this.root) {
            return this.cookies.get(index);
        } else if (parent instanceof Cookie) {
            switch (index) {
                case 0:
                    // Attribute nodes are created anew on each call, so they are not identical
                    // between calls and only wrap the live cookie.
                    return new ExpiresAttribute(CookieTreeTableModel.this, (Cookie) parent, "Expires");
                case 1:
                    return new MaxAgeAttribute(CookieTreeTableModel.this, (Cookie) parent, "Max Age");
                case 2:
                    return new DomainAttribute(CookieTreeTableModel.this, (Cookie) parent, "Domain");
                case 3:
                    return new PathAttribute(CookieTreeTableModel.this, (Cookie) parent, "Path");
                case 4:
                    return new SecureCookieAttribute(CookieTreeTableModel.this, (Cookie) parent, "Secure");
                case 5:
                    return new HttpOnlyCookieAttribute(CookieTreeTableModel.this, (Cookie) parent, "Http Only");
                case 6:
                    return new CommentAttribute(CookieTreeTableModel.this, (Cookie) parent, "Comment");
            }
        }

        return null;
    }

    private String nullIfEmpty(String s) {
        return s != null && !s.isEmpty() ? s : null;
    }

    private String emptyIfNull(String s) {
        return s != null ? s : "";
    }

    @Override
    public boolean isCellEditable(Object node, int column) {
        if (node instanceof Cookie) {
            return true;
        } else {
            // Cookies are editable in both name and value columns, attributes only in the value
            // column.
            return node instanceof CookieAttribute && column == 1;
        }
    }

    @Override
    public void setValueAt(Object value, Object node, int column) {
        try {
            String text;
            if (node instanceof Cookie) {
                text = (String) value;
                if (column == 0) {
                    ((Cookie) node).setName(text);
                } else if (column == 1) {
                    ((Cookie) node).setValue(text);
                }
            } else if (node instanceof CookieAttribute && column == 1) {
                ((CookieAttribute) node).setValue(value);
            }

            // Skipped when the cookie rejects the value, so a rejected edit never marks the
            // cookies as changed.
            this.owner.cookiesChanged = true;
        } catch (IllegalCookieValueException e) {
            CharlesContext.getInstance().error(String.format("Illegal Cookie Value \'%s\' - %s", e.getValue(), e.getReason()));
        }

    }

    public Object addNewCookie() {
        return this.insertNewCookie(this.cookies.size());
    }

    private Object insertNewCookie(int index) {
        Cookie cookie = new Cookie("new_cookie", "", new CookieOptions());
        this.cookies.add(index, cookie);
        // The tree is notified before the owner is flagged; the list and these events must stay in
        // step or the tree view goes stale.
        this.fireNodesInserted(this, new Object[]{this.root}, new int[]{index}, new Object[]{cookie});
        this.owner.cookiesChanged = true;
        return cookie;
    }

    public Object insertAfter(Cookie cookie) {
        // When the cookie is not in the list, indexOf gives -1, so this inserts at index 0.
        return this.insertNewCookie(this.cookies.indexOf(cookie) + 1);
    }

    public Object insertBefore(Cookie cookie) {
        // When the cookie is not in the list, indexOf gives -1, so add(-1, ...) throws
        // IndexOutOfBoundsException.
        return this.insertNewCookie(this.cookies.indexOf(cookie));
    }

    public void removeCookie(Cookie cookie) {
        int index = this.cookies.indexOf(cookie);
        if (index >= 0) {
            this.cookies.remove(index);
        }

        // The removal event is fired, and cookiesChanged set, even when the cookie was not in the
        // list, in which case the event carries index -1.
        this.fireNodesRemoved(this, new Object[]{this.root}, new int[]{index}, new Object[]{cookie});
        this.owner.cookiesChanged = true;
    }
}

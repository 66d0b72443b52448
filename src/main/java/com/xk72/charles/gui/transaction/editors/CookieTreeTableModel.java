/*
 * Tree-table model over a list of SetCookie objects. The hidden root's children are the cookies,
 * and each cookie has seven fixed attribute children whose values read from and write to that
 * cookie. Every successful edit, insert or removal sets the owning SetCookieEditor's
 * cookiesChanged flag, which that editor's save checks before rewriting the headers. A value the
 * cookie rejects raises IllegalCookieValueException, which is reported as an error instead of
 * being thrown on.
 */
package com.xk72.charles.gui.transaction.editors;

import com.renleto.CharlesContext;
import com.xk72.charles.gui.lib.treetable.AbstractTreeTableModel;
import com.xk72.charles.gui.lib.treetable.TreeTableModel;
import com.xk72.charles.lib.cookies.SetCookie;
import com.xk72.charles.lib.cookies.IllegalCookieValueException;

import java.util.List;

public class CookieTreeTableModel extends AbstractTreeTableModel {
    /**
     * The same list object SetCookieEditor keeps, so inserts and removals here are exactly what
     * its save serializes.
     */
    private List<SetCookie> cookies;
    final SetCookieEditor owner;

    CookieTreeTableModel(SetCookieEditor setCookieEditor, List list) {
        // The root is a bare placeholder object, matched by identity in getChildCount and
        // getChild.
        super(new Object());
        this.owner = setCookieEditor;
        this.cookies = list;
    }

    public List<SetCookie> getCookies() {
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
        // Column 0 reports TreeTableModel.class, so it renders as the tree column and receives
        // SetCookieEditor's name editor; column 1 reports Object.class and is routed to
        // CookieCellEditor.
        return column == 0 ? TreeTableModel.class : Object.class;
    }

    @Override
    public Object getValueAt(Object node, int column) {
        if (node instanceof SetCookie) {
            switch (column) {
                // Column -1 looks up the cookie that owns the row; SetCookieTablePopupListener
                // uses it so attribute rows resolve to their parent cookie.
                case -1:
                    return node;
                case 0:
                    return ((SetCookie) node).getName();
                case 1:
                    return ((SetCookie) node).getValue();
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
        } else if (parent instanceof SetCookie) {
            // Fixed at seven, matching cases 0 to 6 in getChild.
            return 7;
        } else {
            return parent instanceof CookieAttribute ? 0 : 0;
        }
    }

    @Override
    public Object getChild(Object parent, int index) {
        if (parent == this.root) {
            return this.cookies.get(index);
        } else if (parent instanceof SetCookie) {
            switch (index) {
                case 0:
                    // A new attribute object is made on every call; attributes hold no state of
                    // their own, because all values live in the cookie.
                    return new ExpiresAttribute(CookieTreeTableModel.this, (SetCookie) parent, "Expires");
                case 1:
                    return new MaxAgeAttribute(CookieTreeTableModel.this, (SetCookie) parent, "Max Age");
                case 2:
                    return new DomainAttribute(CookieTreeTableModel.this, (SetCookie) parent, "Domain");
                case 3:
                    return new PathAttribute(CookieTreeTableModel.this, (SetCookie) parent, "Path");
                case 4:
                    return new SecureCookieAttribute(CookieTreeTableModel.this, (SetCookie) parent, "Secure");
                case 5:
                    return new HttpOnlyCookieAttribute(CookieTreeTableModel.this, (SetCookie) parent, "Http Only");
                case 6:
                    return new CommentAttribute(CookieTreeTableModel.this, (SetCookie) parent, "Comment");
            }
        }

        return null;
    }

    /**
     * Empty text maps to null so that clearing a cell removes the attribute, and emptyIfNull
     * reverses this for display: "" becomes null, and null is shown as "".
     */
    private String nullIfEmpty(String s) {
        return s != null && !s.isEmpty() ? s : null;
    }

    private String emptyIfNull(String s) {
        return s != null ? s : "";
    }

    @Override
    public boolean isCellEditable(Object node, int column) {
        // Cookie rows are editable in both the name and value columns; attribute rows only in the
        // value column.
        if (node instanceof SetCookie) {
            return true;
        } else {
            return node instanceof CookieAttribute && column == 1;
        }
    }

    @Override
    public void setValueAt(Object value, Object node, int column) {
        try {
            String text;
            if (node instanceof SetCookie) {
                // Cookie name and value edits arrive as Strings because column 0 uses a text
                // editor and cookie values are not Booleans.
                text = (String) value;
                if (column == 0) {
                    ((SetCookie) node).setName(text);
                } else if (column == 1) {
                    ((SetCookie) node).setValue(text);
                }
            } else if (node instanceof CookieAttribute && column == 1) {
                ((CookieAttribute) node).setValue(value);
            }

            // Reached only if no setter threw, so a rejected value leaves cookiesChanged as it
            // was.
            this.owner.cookiesChanged = true;
        } catch (IllegalCookieValueException e) {
            CharlesContext.getInstance().error(String.format("Illegal SetCookie Value \'%s\' - %s", e.getValue(), e.getReason()));
        }

    }

    public Object addNewCookie() {
        // Appending is an insert at index size(); with three cookies, the new one lands at index
        // 3.
        return this.insertNewCookie(this.cookies.size());
    }

    private Object insertNewCookie(int index) {
        SetCookie cookie = new SetCookie("new_cookie", "");
        this.cookies.add(index, cookie);
        // The insertion event lets the tree table show the new row without a full reload.
        this.fireNodesInserted(this, new Object[]{this.root}, new int[]{index}, new Object[]{cookie});
        this.owner.cookiesChanged = true;
        return cookie;
    }

    public Object insertAfter(SetCookie cookie) {
        // A cookie at index 2 gets its new neighbour at index 3, and later cookies move down one
        // place.
        return this.insertNewCookie(this.cookies.indexOf(cookie) + 1);
    }

    public Object insertBefore(SetCookie cookie) {
        // Inserting at the cookie's own index pushes it down one place, so the new cookie appears
        // directly above it.
        return this.insertNewCookie(this.cookies.indexOf(cookie));
    }

    public void removeCookie(SetCookie cookie) {
        int index = this.cookies.indexOf(cookie);
        if (index >= 0) {
            this.cookies.remove(index);
        }

        this.fireNodesRemoved(this, new Object[]{this.root}, new int[]{index}, new Object[]{cookie});
        this.owner.cookiesChanged = true;
    }

    /*
     * The text attributes of a cookie. An empty value removes the attribute.
     */
    static class ExpiresAttribute extends CookieAttribute {
        ExpiresAttribute(CookieTreeTableModel model, SetCookie cookie, String name) {
            super(model, cookie, name);
        }

        @Override
        public Object getValue() {
            return this.table.emptyIfNull(this.cookie.getExpires());
        }

        @Override
        public void setValue(Object value) {
            // The cast relies on text cells: only Boolean values get the combo box, so these
            // string attributes always arrive as Strings.
            this.cookie.setExpires(this.table.nullIfEmpty((String) value));
        }
    }

    static class MaxAgeAttribute extends CookieAttribute {
        MaxAgeAttribute(CookieTreeTableModel model, SetCookie cookie, String name) {
            super(model, cookie, name);
        }

        @Override
        public Object getValue() {
            // Max age is kept as a string here and passed through with only the empty/null mapping
            // applied.
            return this.table.emptyIfNull(this.cookie.getMaxAge());
        }

        @Override
        public void setValue(Object value) {
            this.cookie.setMaxAge(this.table.nullIfEmpty((String) value));
        }
    }

    static class DomainAttribute extends CookieAttribute {
        DomainAttribute(CookieTreeTableModel model, SetCookie cookie, String name) {
            super(model, cookie, name);
        }

        @Override
        public Object getValue() {
            return this.table.emptyIfNull(this.cookie.getDomain());
        }

        @Override
        public void setValue(Object value) {
            this.cookie.setDomain(this.table.nullIfEmpty((String) value));
        }
    }

    static class PathAttribute extends CookieAttribute {
        PathAttribute(CookieTreeTableModel model, SetCookie cookie, String name) {
            super(model, cookie, name);
        }

        @Override
        public Object getValue() {
            return this.table.emptyIfNull(this.cookie.getPath());
        }

        @Override
        public void setValue(Object value) {
            this.cookie.setPath(this.table.nullIfEmpty((String) value));
        }
    }

    static class CommentAttribute extends CookieAttribute {
        CommentAttribute(CookieTreeTableModel model, SetCookie cookie, String name) {
            super(model, cookie, name);
        }

        @Override
        public Object getValue() {
            return this.table.emptyIfNull(this.cookie.getComment());
        }

        @Override
        public void setValue(Object value) {
            this.cookie.setComment(this.table.nullIfEmpty((String) value));
        }
    }
}

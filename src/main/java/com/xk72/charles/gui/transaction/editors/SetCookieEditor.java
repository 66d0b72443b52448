/*
 * Editable Set-Cookie viewer. The superclass builds the tree table through createTreeTableModel,
 * which here keeps the cookie list and wraps it in a CookieTreeTableModel that sets cookiesChanged
 * on edits. save first commits any open cell edit. If anything changed, it replaces all of the
 * transaction's Set-Cookie headers with one serialized header per cookie, in list order.
 */
package com.xk72.charles.gui.transaction.editors;

import com.xk72.charles.gui.lib.TableUtils;
import com.xk72.charles.gui.lib.treetable.JTreeTable;
import com.xk72.charles.gui.lib.treetable.TreeTableModel;
import com.xk72.charles.gui.transaction.viewers.gen.SetCookieViewer;
import com.xk72.charles.gui.transaction.viewers.lib.AbstractTransactionViewer;
import com.xk72.charles.gui.transaction.viewers.lib.ViewerContent;
import com.xk72.charles.lib.cookies.SetCookie;
import com.xk72.charles.model.Transaction;
import com.xk72.proxy.Fields;
import com.xk72.proxy.http.HttpFields;

import java.awt.Color;
import java.awt.Container;
import java.util.Iterator;
import java.util.List;

import javax.swing.DefaultCellEditor;
import javax.swing.JTextField;
import javax.swing.border.LineBorder;

public class SetCookieEditor extends SetCookieViewer {
    private Transaction transaction;
    private int row;

    /**
     * Package-private so CookieTreeTableModel can set it; each createContent clears it.
     */
    boolean cookiesChanged;
    private List<SetCookie> cookies;

    @Override
    public ViewerContent createContent(Transaction transaction, int row) {
        this.transaction = transaction;
        this.row = row;

        this.cookiesChanged = false;

        return super.createContent(transaction, row);
    }

    @Override
    protected TreeTableModel createTreeTableModel(List<SetCookie> cookies) {
        this.cookies = cookies;
        return new CookieTreeTableModel(this, cookies);
    }

    @Override
    protected void configureTreeTable(JTreeTable treeTableComponent) {
        JTextField nameField = new JTextField();
        nameField.setBorder(new LineBorder(Color.black));
        // 0 is SwingConstants.CENTER.
        nameField.setHorizontalAlignment(0);
        nameField.setOpaque(true);
        // Column 0 reports TreeTableModel.class, so cookie names get this bordered field, and
        // every other column gets CookieCellEditor.
        treeTableComponent.setDefaultEditor(TreeTableModel.class, new DefaultCellEditor(nameField));
        treeTableComponent.setDefaultEditor(Object.class, new CookieCellEditor());
        treeTableComponent.addMouseListener(new SetCookieTablePopupListener(SetCookieEditor.this, treeTableComponent));
        TableUtils.configureTable(treeTableComponent);
        TableUtils.configureTableEditing(treeTableComponent);
    }

    @Override
    public boolean save(boolean ignoreError) {
        if (!super.save(ignoreError)) {
            return false;
        } else {
            // Commits a cell that is still being edited, so its value reaches the model, and sets
            // cookiesChanged, before the check below.
            TableUtils.stopEditing((Container) this.treeTable);


            if (this.transaction != null && this.cookiesChanged) {

                Fields fields = AbstractTransactionViewer.getFields(this.transaction, this.row);
                if (fields != null) {
                    if (!(fields instanceof HttpFields)) {
                        throw new IllegalStateException("SetCookieEditor only supports HttpFields");

                    }

                    // Every existing Set-Cookie header is dropped first, so deleted cookies vanish
                    // and header order follows the list; three cookies with one deleted yield two
                    // headers.
                    fields.removeField("Set-Cookie");
                    Iterator iterator = this.cookies.iterator();
                    while (iterator.hasNext()) {
                        SetCookie cookie = (SetCookie) iterator.next();
                        fields.addField("Set-Cookie", SetCookie.serialize(cookie));
                    }
                }
            }

            return true;
        }
    }
}

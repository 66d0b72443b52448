/*
 * Editable form of the authentication viewer. Its tree table uses a model whose value column can
 * be edited. save stops editing and then, for each entry of the authorizations and challenges
 * maps, writes the entry back into the header fields as a header value named by its key.
 */
package com.xk72.charles.gui.transaction.editors;

import com.xk72.charles.gui.lib.TableUtils;
import com.xk72.charles.gui.lib.treetable.ColumnTreeTableModel;
import com.xk72.charles.gui.lib.treetable.DefaultTreeTableNode;
import com.xk72.charles.gui.transaction.viewers.gen.AuthenticationViewer;
import com.xk72.charles.gui.transaction.viewers.lib.AbstractTransactionViewer;
import com.xk72.charles.lib.AuthorizationUtils;
import com.xk72.proxy.Fields;

import java.awt.Container;
import java.util.Iterator;

public class FieldsEditor extends AuthenticationViewer
{
  
  @Override
  protected ColumnTreeTableModel createTableModel(DefaultTreeTableNode root)
  {
    // Supplies the model that makes the value column editable.
    return new EditablePropertyTreeNode(this, root);
  }

  @Override
  public boolean save(boolean revertOnly)
  {
    if (!super.save(revertOnly)) {
      return false;
    }

    TableUtils.stopEditing((Container) treeTable);
    // With no transaction loaded, nothing is written.
    if (transaction != null) {
      applyCookieEdits();
      applyFieldEdits();
    }
    return true;
  }

  private void applyFieldEdits()
  {
    Fields fields = AbstractTransactionViewer.getFields(transaction, direction);
    Iterator<String> names = challenges.keySet().iterator();
    
    while (names.hasNext()) {
      String name = names.next();
      String value = AuthorizationUtils.toHeaderValue(challenges.get(name));
      // The field of that name is removed before the new value is added, so it is replaced rather
      // than added a second time.
      fields.removeField(name);
      fields.addField(name, value);
    }
  }

  private void applyCookieEdits()
  {
    Fields fields = AbstractTransactionViewer.getFields(transaction, direction);
    Iterator<String> names = authorizations.keySet().iterator();
    
    while (names.hasNext()) {
      String name = names.next();
      String value = AuthorizationUtils.toHeaderValue(authorizations.get(name));
      // Same replace step as applyFieldEdits, applied to each entry of authorizations.
      fields.removeField(name);
      fields.addField(name, value);
    }
  }
}

/*
 * Supplies the current transaction to view-as actions and menus, which treat null as nothing to
 * act on.
 */
package com.xk72.charles.gui.transaction.actions;

import com.xk72.charles.model.Transaction;

public abstract interface TransactionHolder
{
  public abstract Transaction getTransaction();
}

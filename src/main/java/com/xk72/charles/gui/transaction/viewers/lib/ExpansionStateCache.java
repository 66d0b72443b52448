package com.xk72.charles.gui.transaction.viewers.lib;

import com.xk72.charles.gui.lib.TreeUtils;
import com.xk72.charles.gui.lib.treetable.JTreeTable;
import com.xk72.charles.model.Transaction;

import java.util.Map;
import java.util.WeakHashMap;

public class ExpansionStateCache  {

	/**
	 * Weak keys let entries be dropped once a Transaction is no longer referenced elsewhere.
	 */
	private final Map<Transaction, boolean[]> expansionStates = new WeakHashMap<>();

	/**
	 * loads the remembered expansion state for the given Transaction.
	 */
	public void restoreExpansion(Transaction tx, JTreeTable obj) {
		if (obj != null) {
			boolean[] expansion = expansionStates.get(tx);

			if (expansion != null) {
				TreeUtils.applyExpansionState(expansion, obj.getTree());
			}
		}
	}

	/**
	 * Caches the current expansion state for the given transaction.
	 */
	public void saveExpansion(Transaction tx, JTreeTable obj) {
		if (obj != null) {
			boolean[] expansion = TreeUtils.getExpansionState(obj.getTree());
			// Replaces any state saved earlier for the same transaction.
			expansionStates.put(tx, expansion);
		}
	}
}

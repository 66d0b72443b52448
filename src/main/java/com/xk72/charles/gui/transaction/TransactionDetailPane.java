/*
 * A node target that can also bring a search hit into view.
 */
package com.xk72.charles.gui.transaction;

import com.xk72.charles.gui.find.ModelNodeHit;

public interface TransactionDetailPane extends NodeTarget {
	public void showHit(ModelNodeHit hit);
}

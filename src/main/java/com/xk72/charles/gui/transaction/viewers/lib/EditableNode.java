package com.xk72.charles.gui.transaction.viewers.lib;

/**
 * A ValueNode that may be edited within a ValueTreeModel.
 */
public interface EditableNode {

	/**
	 * Returns the current value, which may be null.
	 */
	Object getValue();

	void setValue(Object node);

	Class<?> getType();

	void setType(Class<?> type);

	boolean isEditable();

}

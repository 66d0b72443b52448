/*
 * Shows one slot of a List as an editable tree node. A write replaces the element at the fixed
 * index and then re-reads it. The reported type is taken from the initial element's runtime class
 * unless setType replaces it.
 */
package com.xk72.charles.gui.transaction.viewers.lib;

import java.util.List;

public class ListItemNode extends ValueNode implements EditableNode {

    private final List<Object> values;

	private final int index;

	private Class<?> type;

    public ListItemNode(String name, List<Object> values, int index) {
		super(name, values.get(index));

		this.values = values;
		this.index = index;

		// A null element leaves the type null until setType is called.
		this.type = getValue() == null ? null : getValue().getClass();
	}

	private void refresh() {
		setNodeValue(values.get(index));
	}

	@Override
	public void setValue(Object node) {
		values.set(index, node);

		refresh();
	}

	@Override
	public Class<?> getType() {
		return type;
	}

	@Override
	public boolean isEditable() {
		return true;
	}

	@Override
	public void setType(Class<?> type) { this.type = type; }

}

/*
 * Tree-table row whose name and value come from a BeanPropertyNode.
 */
package com.xk72.charles.gui.transaction.viewers.lib;

import com.xk72.charles.gui.lib.treetable.DefaultTreeTableNode;

public class PropertyTreeTableNode extends DefaultTreeTableNode {
	private final BeanPropertyNode propertyHelper;
	
	public PropertyTreeTableNode(BeanPropertyNode propertyHelper) {
		super(propertyHelper.getName(), propertyHelper.getValue());

		this.propertyHelper = propertyHelper;
	}
	
	public PropertyTreeTableNode(String columnName, Object bean, String propertyName) {
		this(new BeanPropertyNode(columnName, bean, propertyName));
	}

	private void refreshValue() {
		setValue(propertyHelper.getValue());
	}
	
	/**
	 * Writes through the helper, then reads the value back so the row shows what the property
	 * holds after the write.
	 */
	public void writeValue(Object value) {
		propertyHelper.setValue(value);
		refreshValue();
	}
}

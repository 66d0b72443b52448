/*
 * Holds a name, an underlying value and optional display overrides for one row of a value tree.
 * toString returns the name, so a tree shows it as the label. When displayType or displayValue is
 * null, ValueTreeModel derives the type and text from the value instead.
 */
package com.xk72.charles.gui.transaction.viewers.lib;

/**
 * A ValueNode wraps a value in a ValueTreeModel. ValueNodes are rendered in a
 * Tree with a name and a displayable value.
 */
public class ValueNode {

	protected String name;

	private String displayType;

	private Object value;

	private Object displayValue;

    /**
     * Both display overrides stay null with this constructor.
     */
    public ValueNode(String name, Object value) {
		this.name = name;
		this.value = value;
	}

	public ValueNode(String name, Object node, String displayType, Object displayValue) {
		this.name = name;
		this.value = node;
		this.displayType = displayType;
		this.displayValue = displayValue;
	}

	@Override
	public String toString() {
		return name;
	}

	public Object getValue() {
		return value;
	}

	public void setNodeValue(Object value) {
		this.value = value;
	}

	public Object getDisplayValue() {
		return displayValue;
	}

	public void setDisplayValue(Object displayValue) {
		this.displayValue = displayValue;
	}

	public String getDisplayType() {
		return displayType;
	}

	public void setDisplayType(String displayType) {
		this.displayType = displayType;
	}

    public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

}

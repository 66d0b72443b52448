/*
 * Shows one JavaBean property of an object as a tree node. The value is read through the
 * property's getter when the node is built and again after each write, so the stored value tracks
 * what the bean holds. Writes go through the property's setter, and the property type comes from a
 * new PropertyDescriptor lookup on each call. Every reflection failure is rethrown as an unchecked
 * RuntimeException.
 */
package com.xk72.charles.gui.transaction.viewers.lib;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * An EditableNode that wraps a 'bean' property of an object.
 */
public class BeanPropertyNode extends ValueNode implements EditableNode {

	private final Object bean;
	private final String propertyName;

    public BeanPropertyNode(String name, Object bean, String propertyName) {
		// readProperty runs before the fields are assigned, so it takes the bean and property name
		// as parameters instead of reading the fields.
		super(name, readProperty(bean, propertyName));

		this.bean = bean;
		this.propertyName = propertyName;
	}

	private static Object readProperty(final Object bean, final String propertyName) {
		try {
			// The property is looked up on the bean's runtime class, and a new descriptor is built
			// for each read.
			PropertyDescriptor pd = new PropertyDescriptor(propertyName, bean.getClass());
			Method m = pd.getReadMethod();
			// The getter is invoked with no arguments.
			return m.invoke(bean, (Object[]) null);
		} catch (IntrospectionException e) {
			throw new RuntimeException("Failed to instrospect property", e);
		} catch (IllegalArgumentException e) {
			throw new RuntimeException("Failed to instrospect property", e);
		} catch (IllegalAccessException e) {
			throw new RuntimeException("Failed to instrospect property", e);
		} catch (InvocationTargetException e) {
			throw new RuntimeException("Failed to instrospect property", e);
		}
	}

	private void refresh() {
		Object value = readProperty(bean, propertyName);
		setNodeValue(value);
	}

	@Override
	public void setValue(Object value) {
		try {
			PropertyDescriptor pd = new PropertyDescriptor(propertyName, bean.getClass());
			Method m = pd.getWriteMethod();
			m.invoke(bean, value);
		} catch (IntrospectionException e) {
			throw new RuntimeException(e);
		} catch (IllegalArgumentException e) {
			throw new RuntimeException(e);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		} catch (InvocationTargetException e) {
			throw new RuntimeException(e);
		}

		// Re-reading after the write stores what the getter now returns, which can differ from the
		// argument if the setter converts or adjusts it.
		refresh();
	}

	@Override
	public Class<?> getType() {
		try {
			PropertyDescriptor pd = new PropertyDescriptor(propertyName, bean.getClass());
			return pd.getPropertyType();
		} catch (IntrospectionException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public boolean isEditable() {
		return false;
	}

	@Override
	public void setType(Class<?> type) {
		throw new UnsupportedOperationException();
	}

}

/*
 * An Action that forwards enabling and execution to a swappable delegate Action and keeps its own
 * map of values as a fallback. getValue asks the delegate first and falls back to the local map,
 * so a delegate's name or description wins over the one passed to a constructor. The holder
 * listens to its delegate and re-fires each property change with itself as the source, so
 * components bound to the holder follow whichever delegate is current. setAction moves that
 * listener to the new delegate and fires events for enabled, NAME and SHORT_DESCRIPTION.
 */
package com.xk72.charles.gui.lib;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.event.EventListenerList;

public class ActionHolder implements PropertyChangeListener, Action
{
	/**
	 * Null when no delegate is set; the holder then reports disabled, and actionPerformed and
	 * setEnabled do nothing.
	 */
	private Action delegate;
	/**
	 * Created on the first addPropertyChangeListener; firePropertyChange skips notification while
	 * it is null.
	 */
	private EventListenerList listeners = null;
	private final Map<String, Object> values = new HashMap<String, Object>();

	public ActionHolder(String name)
	{
		this(name, (String) null);
	}

	public ActionHolder(String name, Icon icon)
	{
		this(name, null, icon, null);
	}

	public ActionHolder(String name, String shortDescription)
	{
		this(name, null, null, shortDescription);
	}

	public ActionHolder(String name, Icon icon, String shortDescription)
	{
		this(name, null, icon, shortDescription);
	}

	public ActionHolder(String name, Action delegate)
	{
		this(name, delegate, null, null);
	}

	public ActionHolder(String name, Action delegate, Icon icon)
	{
		this(name, delegate, icon, null);
	}

	public ActionHolder(String name, Action delegate, Icon icon, String shortDescription)
	{
		this.putValue(Action.NAME, name);
		this.delegate = delegate;
		putValue(SMALL_ICON, icon);
		putValue(SHORT_DESCRIPTION, shortDescription);
		if (delegate != null)
			delegate.addPropertyChangeListener(this);
	}

	public ActionHolder(Action delegate)
	{
		this(null, delegate);
	}

	@Override
	public boolean isEnabled()
	{
		if (delegate != null)
			return delegate.isEnabled();
		return false;
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		if (delegate != null)
			delegate.actionPerformed(e);
	}

	@Override
	public void putValue(String key, Object value)
	{
		// Stores locally only and fires no event; a non-null delegate value for the same key still
		// takes precedence in getValue.
		values.put(key, value);
	}

	@Override
	public Object getValue(String key)
	{
		return resolveValue(key, delegate);
	}

	/**
	 * Returns the given action's value for the key if it is non-null, otherwise the local map's
	 * value; fireChange passes the previous delegate here to get the value as it was before a
	 * swap.
	 */
	public Object resolveValue(String key, Action delegate2)
	{
		Object dresult;
		if (delegate2 != null)
		{
			dresult = delegate2.getValue(key);
			if (dresult != null)
				return dresult;
		}
		return values.get(key);
	}

	@Override
	public void setEnabled(boolean b)
	{
		if (delegate != null)
			delegate.setEnabled(b);
	}

	public Action getDelegate()
	{
		return delegate;
	}

	public void setAction(Action newdelegate)
	{
		Action olddelegate = delegate;
		// The listener is moved from the old delegate to the new one, so only the current
		// delegate's changes are re-fired.
		if (olddelegate != null)
			olddelegate.removePropertyChangeListener(this);
		delegate = newdelegate;
		if (delegate != null)
			delegate.addPropertyChangeListener(this);
		else if (olddelegate == null)
			return;
		// Fires enabled when either side is null or the flags differ, and counts a missing
		// delegate as disabled; for example, an enabled old delegate replaced by null gives true
		// to false.
		if (delegate == null || olddelegate == null || delegate.isEnabled() != olddelegate.isEnabled())
			firePropertyChange(
					new PropertyChangeEvent(this, "enabled", olddelegate != null ? olddelegate.isEnabled() : false,
							delegate != null ? delegate.isEnabled() : false));
		// NAME and SHORT_DESCRIPTION events are fired on every swap, even when old and new values
		// are equal, because firePropertyChange does not compare them.
		fireChange(NAME, olddelegate);
		fireChange(SHORT_DESCRIPTION, olddelegate);
	}

	private void fireChange(String key, Action olddelegate)
	{
		firePropertyChange(
				new PropertyChangeEvent(this, key, resolveValue(key, olddelegate), getValue(key)));
	}

	@Override
	public synchronized void addPropertyChangeListener(PropertyChangeListener listener)
	{
		// the listener list is created on first use
		if (listeners == null)
			listeners = new EventListenerList();
		listeners.add(PropertyChangeListener.class, listener);
	}

	@Override
	public synchronized void removePropertyChangeListener(PropertyChangeListener listener)
	{
		if (listeners != null)
			listeners.remove(PropertyChangeListener.class, listener);
	}

	private void firePropertyChange(PropertyChangeEvent event)
	{
		if (listeners == null)
			return;
		Object[] listenerList = listeners.getListenerList();
		// EventListenerList stores class and listener in pairs, so the walk steps by two from the
		// last pair and notifies listeners in reverse order of registration.
		for (int x = listenerList.length - 2; x >= 0; x -= 2)
			if (listenerList[x] == PropertyChangeListener.class)
				((PropertyChangeListener) listenerList[x + 1]).propertyChange(event);
	}

	@Override
	public void propertyChange(PropertyChangeEvent e)
	{
		// Re-fires the delegate's change with this holder as source, keeping the property name and
		// values unchanged.
		firePropertyChange(
				new PropertyChangeEvent(this, e.getPropertyName(), e.getOldValue(), e.getNewValue()));
	}
}

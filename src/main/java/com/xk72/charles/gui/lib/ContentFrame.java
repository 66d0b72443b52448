package com.xk72.charles.gui.lib;

import java.awt.Component;
import java.beans.PropertyChangeListener;
import java.beans.PropertyVetoException;
import java.io.File;

import javax.swing.Action;

/**
 * A frame shown as a tab of the main window's desktop. Closing and selecting fire vetoable
 * "closed" and "selected" changes.
 */
public interface ContentFrame extends ActionSwitchable {

	public String getTitle();

	public void setTitle(String title);

	public String getName();

	public boolean isClosed();

	/**
	 * Throws PropertyVetoException when a listener vetoes "closed", and the frame stays open.
	 */
	public void setClosed(boolean closed) throws PropertyVetoException;

	public boolean isSelected();

	/**
	 * Throws PropertyVetoException when a listener vetoes "selected", and the selection stays
	 * unchanged.
	 */
	public void setSelected(boolean selected) throws PropertyVetoException;

	public Component getComponent();

	/**
	 * The component to focus when the frame is selected.
	 */
	public default Component getInitialFocusComponent() {
		return getComponent();
	}

	public boolean isDirty();

	public File getFile();

	public Action getSaveAction();

	public void setSaveAction(Action saveAction);

	public Action getSaveAsAction();

	public void setSaveAsAction(Action saveAsAction);

	public Action getCloseAction();

	public void setCloseAction(Action closeAction);

	public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener);

	public void removePropertyChangeListener(String propertyName, PropertyChangeListener listener);
}

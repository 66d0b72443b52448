package com.xk72.charles.gui.lib;

/**
 * Something that knows whether it has changes not yet saved.
 */
public interface Dirtyable {

	public boolean isDirty();

	public void setDirty(boolean dirty);
}

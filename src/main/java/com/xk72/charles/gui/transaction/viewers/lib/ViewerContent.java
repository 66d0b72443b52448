/*
 * Bundle of the components a viewer displays: a main view plus optional row and column headers,
 * which are null when absent. onDisplay and onHide do nothing here; showResult calls them before
 * and after installing the components.
 */
package com.xk72.charles.gui.transaction.viewers.lib;

import java.awt.Component;

public class ViewerContent {
	private final Component mainView;
	private final Component rowHeader;
	private final Component columnHeader;

	public ViewerContent(Component mainView) {
		this(mainView, null, null);
	}

	public ViewerContent(Component mainView, Component rowHeader) {
		this(mainView, rowHeader, null);
	}
	
	public ViewerContent(Component mainView, Component rowHeader, Component columnHeader) {
		this.mainView = mainView;
		this.rowHeader = rowHeader;
		this.columnHeader = columnHeader;
	}

	public Component getMainView() {
		return mainView;
	}
	
	public Component getRowHeader() {
		return rowHeader;
	}
	
	public Component getColumnHeader() {
		return columnHeader;
	}
	
	public void onDisplay() {
	}
	
	public void onHide() {
	}
}

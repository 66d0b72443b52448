package com.xk72.charles.gui.lib;

import com.xk72.charles.lib.UrlEncodedParser;

import javax.swing.table.AbstractTableModel;

/**
 * Read-only name and value columns for the parameters of a URL-encoded form or query.
 */
public class URLEncodedParserTableModel extends AbstractTableModel {
	private final UrlEncodedParser parser;

	public URLEncodedParserTableModel(UrlEncodedParser parser) {
		this.parser = parser;
	}

	@Override
	public int getRowCount() {
		return parser.size();
	}

	@Override
	public int getColumnCount() {
		return 2;
	}

	@Override
	public String getColumnName(int column) {
		return column == 0 ? "Name" : "Value";
	}

	@Override
	public Class<?> getColumnClass(int columnIndex) {
		return String.class;
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		return columnIndex == 0 ? parser.getName(rowIndex) : parser.getValue(rowIndex);
	}
}

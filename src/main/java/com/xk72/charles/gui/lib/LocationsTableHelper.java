/*
 * The helper hands a LocationsTableModel to ValueBinding and points Add at that model's host
 * column. The model builds its column list from the Mode once, in its constructor. Reads and
 * writes then find the location part for a column by comparing the column's name, by identity,
 * with the shared constants. This lets the column order change with the mode without any index
 * arithmetic.
 */
package com.xk72.charles.gui.lib;

import com.xk72.charles.lib.DefaultLocationMatch;
import com.xk72.net.Location;
import com.xk72.net.LocationRule;

import java.util.ArrayList;
import java.util.List;

/**
 * An editable table of location rules: a check box to enable each rule, and the parts of its
 * location that the mode shows.
 */
public class LocationsTableHelper extends ValueBinding<LocationRule> {

	/**
	 * Which parts of a location are shown and edited.
	 */
	public enum Mode {
		/**
		 * The flags are protocol, port and path, in that order. The model adds a Host column in
		 * every mode.
		 */
		HOST(false, false, false),
		HOST_PORT(false, true, false),
		PROTOCOL_HOST_PORT(true, true, false),
		PROTOCOL_HOST_PORT_PATH(true, true, true);

		private final boolean showProtocol;
		private final boolean showPort;
		private final boolean showPath;

		Mode(boolean showProtocol, boolean showPort, boolean showPath) {
			this.showProtocol = showProtocol;
			this.showPort = showPort;
			this.showPath = showPath;
		}

		public boolean isShowProtocol() {
			return showProtocol;
		}

		public boolean isShowPort() {
			return showPort;
		}

		/**
		 * The path and the query.
		 */
		public boolean isShowPath() {
			return showPath;
		}
	}

	/**
	 * The one- and two-argument constructors use this mode.
	 */
	public static final Mode DEFAULT_MODE = Mode.PROTOCOL_HOST_PORT_PATH;

	public LocationsTableHelper() {
		this(new ArrayList<LocationRule>());
	}

	public LocationsTableHelper(List<LocationRule> rules) {
		this(rules, DEFAULT_MODE);
	}

	public LocationsTableHelper(List<LocationRule> rules, Mode mode) {
		// The model has to exist before its host column can be read for setEditColumn.
		super(new LocationsTableModel(rules, mode));
		// Add starts by editing the host.
		setEditColumn(((LocationsTableModel) getTableModel()).hostColumn);
	}

	/**
	 * The rules, one per row; column 0 is the enabled check box.
	 */
	static class LocationsTableModel extends AbstractRowsTableModel<LocationRule> implements AutoResizeTableModel {
		private static final String PROTOCOL = "Protocol";
		private static final String HOST = "Host";
		private static final String PORT = "Port";
		private static final String PATH = "Path";
		private static final String QUERY = "Query";

		private final List<String> columns = new ArrayList<String>();
		final int hostColumn;

		LocationsTableModel(List<LocationRule> rules, Mode mode) {
			super(rules);
			// The check box column, headed by an empty name, is at index 0 in every mode.
			// getColumnClass, getValueAt and setValueAt rely on that.
			columns.add("");
			if (mode.isShowProtocol()) {
				columns.add(PROTOCOL);
			}
			// Host is placed after the optional Protocol column, so hostColumn is 1 for HOST and
			// HOST_PORT and 2 for the protocol modes. For example, PROTOCOL_HOST_PORT_PATH gives
			// "", Protocol, Host, Port, Path, Query.
			hostColumn = columns.size();
			columns.add(HOST);
			if (mode.isShowPort()) {
				columns.add(PORT);
			}
			if (mode.isShowPath()) {
				columns.add(PATH);
				columns.add(QUERY);
			}
		}

		@Override
		public LocationRule newRow() {
			return new DefaultLocationMatch(new Location());
		}

		@Override
		public int getColumnCount() {
			return columns.size();
		}

		@Override
		public String getColumnName(int column) {
			return columns.get(column);
		}

		@Override
		public Class<?> getColumnClass(int column) {
			return column == 0 ? Boolean.class : String.class;
		}

		@Override
		public boolean isCellEditable(int row, int column) {
			return true;
		}

		@Override
		public Object getValueAt(int row, int column) {
			LocationRule rule = getRowAt(row);
			if (column == 0) {
				return rule.isEnabled();
			}
			Location location = rule.getLocation();
			// A rule without a location shows empty cells for every part except the check box.
			if (location == null) {
				return null;
			}
			String name = columns.get(column);
			// Identity works because the list holds these very constant objects. A name that
			// matches no earlier branch falls through to the query.
			if (name == PROTOCOL) {
				return location.getProtocol();
			} else if (name == HOST) {
				return location.getHost();
			} else if (name == PORT) {
				return location.getPort();
			} else if (name == PATH) {
				return location.getPath();
			} else {
				return location.getQuery();
			}
		}

		/**
		 * An empty part is stored as null, which matches anything.
		 */
		@Override
		public void setValueAt(Object value, int row, int column) {
			LocationRule rule = getRowAt(row);
			if (column == 0) {
				rule.setEnabled((Boolean) value);
			} else {
				Location location = rule.getLocation();
				// The text is trimmed, and blank text becomes null: "  a.com " gives "a.com" and "
				// " gives null.
				String text = value != null && value.toString().trim().length() > 0 ? value.toString().trim() : null;
				String name = columns.get(column);
				if (name == PROTOCOL) {
					location.setProtocol(text);
				} else if (name == HOST) {
					location.setHost(text);
				} else if (name == PORT) {
					location.setPort(text);
				} else if (name == PATH) {
					location.setPath(text);
				} else {
					location.setQuery(text);
				}
			}
			// Both kinds of edit mark the model dirty, then notify listeners for just this row.
			setDirty();
			fireTableRowsUpdated(row, row);
		}
	}
}

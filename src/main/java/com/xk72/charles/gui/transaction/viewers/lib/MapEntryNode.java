/*
 * Shows one entry of a String-keyed Map as an editable tree node whose displayed name is its key.
 * Value writes put into the map and then re-read the entry, and renaming the key moves the value
 * to the new key.
 */
package com.xk72.charles.gui.transaction.viewers.lib;

import java.util.Map;

public class MapEntryNode extends ValueNode implements EditableNode {

	private final Map<String, Object> map;

	private String key;

	private Class<?> type;

	private boolean keyEditable;

    public MapEntryNode(String key, Map<String, Object> map, boolean keyEditable) {
		super(key, map.get(key));

		this.map = map;
		this.key = key;
		this.type = (getValue() == null ? null : getValue().getClass());
		this.keyEditable = keyEditable;
	}

	private void refresh() {
		setNodeValue(map.get(key));
	}

	@Override
	public void setValue(Object value) {
		map.put(key, value);

		refresh();
	}

	@Override
	public Class<?> getType() {
		return type;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		// Renaming to the current key does nothing. Otherwise the old entry is removed before the
		// new one is put, so an existing entry under the new key is overwritten and a missing old
		// key moves a null value. The key argument must not be null.
		if (!key.equals(this.key)) {
			Object value = map.remove(this.key);
			this.key = key;
			map.put(this.key, value);

			// update the displayed 'name' of this node:
			this.name = key;
		}
	}

	public boolean isKeyEditable() {
		return keyEditable;
	}

	public void setKeyEditable(boolean keyEditable) {
		this.keyEditable = keyEditable;
	}

	@Override
	public boolean isEditable() {
		return true;
	}

	@Override
	public void setType(Class<?> type) { this.type = type; }
}

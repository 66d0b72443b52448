package com.xk72.charles.gui.settings;

/**
 * A settings value that is not valid; the field names the setting, for the message shown.
 */
public class SettingsException extends Exception {
	private final String field;

	public SettingsException(String message) {
		// No field, so the message is shown without a setting-name prefix.
		this(null, message);
	}

	public SettingsException(String field, String message) {
		super(message);
		this.field = field;
	}

	/**
	 * The name of the setting, or null.
	 */
	public String getField() {
		return field;
	}
}

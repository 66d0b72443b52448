package com.xk72.charles.gui.settings;

import com.xk72.charles.config.Configuration;

/**
 * A settings panel whose settings can be exported to and imported from a file.
 */
public interface ImportExportPanel<T extends Configuration> {

	/**
	 * A new configuration holding the settings the panel shows.
	 */
	public T getExportConfiguration();

	/**
	 * Shows the settings of an imported configuration; they apply when the panel is saved.
	 */
	public void setImportedConfiguration(T configuration);
}

package com.xk72.charles.gui.settings;

import com.xk72.charles.config.Configuration;

/**
 * A settings panel for one configuration: it shows the current configuration when the dialog
 * opens, writes the panel into it on save, and can export and import it.
 */
public abstract class AbstractImportExportSettingsPanel<T extends Configuration> extends SettingsPanel implements ImportExportPanel<T> {

	public AbstractImportExportSettingsPanel(String title) {
		super(title);
	}

	/**
	 * The configuration in use.
	 */
	protected abstract T getConfiguration();

	protected abstract T newConfiguration();

	/**
	 * Copies the panel's settings into the configuration.
	 */
	protected abstract void getPanelConfiguration(T configuration);

	/**
	 * Shows the configuration's settings in the panel.
	 */
	protected abstract void setPanelConfiguration(T configuration);

	/**
	 * Called after the panel has been saved into the configuration in use.
	 */
	protected void configurationUpdated() {
	}

	@Override
	protected void init() {
		// Loads from the configuration in use each time init runs.
		setPanelConfiguration(getConfiguration());
	}

	@Override
	public boolean save() {
		// Writes straight into the configuration in use, then notifies. It always reports success.
		getPanelConfiguration(getConfiguration());
		configurationUpdated();
		return true;
	}

	@Override
	public T getExportConfiguration() {
		// Export fills a new configuration, so exporting never changes the one in use.
		T configuration = newConfiguration();
		getPanelConfiguration(configuration);
		return configuration;
	}

	@Override
	public void setImportedConfiguration(T configuration) {
		// Import only changes the panel. The configuration in use changes on save.
		setPanelConfiguration(configuration);
	}
}

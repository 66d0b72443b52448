/*
 * Settings page for SSL proxying: an on/off toggle plus include and exclude lists of host and port
 * patterns. The constructor loads both tables and the toggle from the proxy configuration and ties
 * the tables' enabled state to the toggle. save writes the toggle and both lists back, then asks
 * the proxy manager to apply the configuration so the change takes effect.
 */
package com.xk72.charles.gui.settings;

import com.renleto.CharlesContext;
import com.xk72.charles.config.LocationPatternConfiguration;
import com.xk72.charles.config.ProxyConfiguration;
import com.xk72.charles.gui.lib.EnableAwareJPanel;
import com.xk72.charles.gui.lib.FormUtils;
import com.xk72.charles.gui.lib.LocationsTableHelper;
import com.xk72.charles.tools.gui.ToolModePanel;
import com.xk72.util.ObjectUtils;

import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

class SSLProxyingPanel extends SettingsPanel {
	private final ToolModePanel modePanel;
	private final LocationsTableHelper locations;
	private final LocationsTableHelper exclude;

	public SSLProxyingPanel() {
		super(CharlesContext.getInstance().getBundle().getString("settings.proxy.ssl.name"));

		setHelp(ctx.getBundle().getString("settings.proxy.ssl.help"));

		final ProxyConfiguration pc = ctx.getConfiguration().getProxyConfiguration();
		modePanel = new ToolModePanel("SSL Proxying", 1);
		// Both tables use HOST_PORT mode, so their rows are host and port patterns.
		locations = new LocationsTableHelper(
				ObjectUtils.cloneAll(pc.getSSLLocations().getLocationPatterns()),
				LocationsTableHelper.Mode.HOST_PORT);
		exclude = new LocationsTableHelper(
				ObjectUtils.cloneAll(pc.getSSLExcludeLocations().getLocationPatterns()),
				LocationsTableHelper.Mode.HOST_PORT);

		// Two columns: the first row holds the Include and Exclude labels, and the second row
		// grows to hold the tables.
		final JPanel tablePanel = new EnableAwareJPanel(new MigLayout("wrap,fill,ins 0", "[][]", "[][fill,grow]"));
		tablePanel.add(new JLabel("Include"));
		tablePanel.add(new JLabel("Exclude"));

		// Table
		locations.addTo(tablePanel);
		exclude.addTo(tablePanel);

		modePanel.bindEnabled(locations);
		modePanel.bindEnabled(exclude);
		modePanel.bindComponentEnabled(tablePanel, false);

		// configure only sets the toggle from isDecryptSSL; the tables were filled when they were
		// built.
		configure(pc);


		add(FormUtils.createBlurb(ctx.getBundle().getString("settings.proxy.ssl.blurb")));
		add(modePanel.getPanel());
		add(tablePanel, "grow, push");

	}

	void configure(ProxyConfiguration pc) {
		modePanel.setToolEnabled(pc.isDecryptSSL());
	}

	public boolean save() {
		final ProxyConfiguration pc = ctx.getConfiguration().getProxyConfiguration();

		pc.setDecryptSSL(modePanel.isToolEnabled());

		// Each list is rebuilt from the current table rows, replacing the stored list as a whole.
		pc.setSSLLocations(new LocationPatternConfiguration(locations
				.getTableModel().getRows()));

		pc.setSSLExcludeLocations(new LocationPatternConfiguration(exclude
				.getTableModel().getRows()));

		// Called after all three settings are written, so the proxy picks up the new toggle and
		// lists together.
		CharlesContext.getInstance().getProxyManager().applyProxyConfiguration();

		return true;
	}

	/**
	 * Does nothing, so the form is not reloaded after it has been built.
	 */
	public void updateForm() {
	}

}

/*
 * Settings panel for upstream proxies, with one entry per protocol (HTTP, HTTPS, SOCKS) held in
 * configs. Selecting a row in protocolsTable loads that entry into one shared host, port and
 * credentials editor through loadConfig, which first stores the previous entry's edits. save
 * flushes the entry being edited before the superclass save, and getPanelConfiguration then hands
 * the configs and bypass settings back by scheme. updateForm keeps each field's enabled state in
 * line with the master checkbox, the authentication checkbox and whether the shown protocol
 * supports a domain.
 */
package com.xk72.charles.gui.settings;

import com.renleto.CharlesContext;
import com.xk72.charles.config.ExternalProxyConfiguration;
import com.xk72.charles.gui.lib.EnabledTableCellRenderer;
import com.xk72.charles.gui.lib.FormUtils;
import com.xk72.charles.lib.DomainListCodec;
import com.xk72.proxy.MutableProxyConfig;

import java.awt.Dimension;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;

import net.miginfocom.swing.MigLayout;

public class ExternalProxySettingsPanel extends AbstractImportExportSettingsPanel<ExternalProxyConfiguration> {

    /**
     * schemes, protocolLabels, serverLabels and domainEditorSupported are parallel arrays indexed
     * by protocol row, so they must keep the same length and order. For example, index 2 means the
     * socks scheme, the SOCKS labels and no domain editor.
     */
    static final String[] schemes = {"http", "https", "socks"};
    static final String[] protocolLabels = {"Web Proxy (HTTP)", "Secure Web Proxy (HTTPS)", "SOCKS Proxy"};
    private static final String[] serverLabels = {"Web Proxy Server", "Secure Web Proxy Server", "SOCKS Proxy Server"};
    private static final boolean[] domainEditorSupported = {true, true, false};

    /**
     * One mutable config per scheme, in schemes order. The entries are null until
     * setPanelConfiguration fills them, and the protocol table and loadConfig read them by row.
     */
    final MutableProxyConfig[] configs = new MutableProxyConfig[schemes.length];
    /**
     * The entry whose values the shared editor fields currently show. It is null until the first
     * loadConfig, which lets saveEditingConfig do nothing on that first call.
     */
    private MutableProxyConfig editingConfig;

    private final JLabel lProxyHeading = new JLabel();
    private final JTextField fProxyHost = new JTextField(10);
    private final JTextField fProxyPort = new JTextField(4);

    final JCheckBox bRequiresAuthentication = new JCheckBox("Proxy server requires a password");

    final JLabel lProxyDomain = new JLabel("Domain:");
    final JLabel lProxyUsername = new JLabel("Username:");
    final JLabel lProxyPassword = new JLabel("Password:");

    final JTextField fProxyDomain = new JTextField(10);
    final JTextField fProxyUsername = new JTextField(10);
    final JPasswordField fProxyPassword = new JPasswordField(10);

    private final JLabel lExternalProxyBypass = new JLabel("Bypass external proxies for the following hosts:");

    private final JCheckBox bAlwaysBypassLocalhost = new JCheckBox("Always bypass external proxies for localhost");
    private final JTextArea fExternalProxyBypass = new JTextArea(4, 20);

    private final JCheckBox bEnabled = new JCheckBox("Use external proxy servers");
    private final JLabel lProtocolsTable = new JLabel("Select a protocol to configure:");
    final JTable protocolsTable = new JTable(new ProxyTypesTableModel(this));

    final JTextArea lProxyEditorHelp = FormUtils.createHelpLabel("The domain field is only required for Windows authentication (NTLM).");

    /**
     * Set by loadConfig from domainEditorSupported and read by updateForm.
     */
    boolean showDomainEditor;

    public ExternalProxySettingsPanel() {
        super(CharlesContext.getInstance().getBundle().getString("settings.externalproxy.name"));
        setHelp(CharlesContext.getInstance().getBundle().getString("settings.externalproxy.help"));

        bEnabled.addActionListener(new ProxyUpdateActionListener(this));

        protocolsTable.setPreferredScrollableViewportSize(new Dimension(100, 50));
        protocolsTable.setTableHeader(null);
        protocolsTable.setRowSelectionAllowed(true);
        protocolsTable.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        protocolsTable.setShowGrid(false);
        protocolsTable.getColumnModel().getColumn(0).setMaxWidth(30);

        // Row 0 is selected before the selection listener is attached, so the listener does not
        // see this first selection; setPanelConfiguration later loads whichever row is selected.
        protocolsTable.getSelectionModel().setSelectionInterval(0, 0);
        protocolsTable.getSelectionModel().addListSelectionListener(new ProtocolSelectionListener(this));

        EnabledTableCellRenderer.installRenderer(protocolsTable, String.class);
        EnabledTableCellRenderer.installRenderer(protocolsTable, Boolean.class);

        this.bRequiresAuthentication.addChangeListener(new ProxyAuthStateListener(this));

        JPanel pLeft = new JPanel(new MigLayout(
                "wrap, fill, ins 0",
                "[grow, fill]20lp[grow, fill]",
                "[]u[grow,fill]20lp[]r[]r[]"
        ));
        pLeft.add(bEnabled, "span");

        JPanel pTableHolder = new JPanel(new MigLayout(
                "wrap, fill, ins 0",
                "[fill, grow]",
                "[]r[fill, grow]"
        ));

        pTableHolder.add(lProtocolsTable);
        pTableHolder.add(new JScrollPane(protocolsTable));
        pLeft.add(pTableHolder);

        JPanel pProxyServer = new JPanel(new MigLayout(
                "wrap, fill, ins 0",
                "[]r[grow,fill]",
                "[][][][][]"
        ));
        pProxyServer.add(lProxyHeading, "span");
        pProxyServer.add(fProxyHost, "split 3,span,gapafter 5,grow 1");
        pProxyServer.add(new JLabel(":"), "gapafter 5");
        pProxyServer.add(fProxyPort);
        pProxyServer.add(bRequiresAuthentication, "span");
        pProxyServer.add(lProxyDomain, "label");
        pProxyServer.add(fProxyDomain);
        pProxyServer.add(lProxyUsername, "label");
        pProxyServer.add(fProxyUsername);
        pProxyServer.add(lProxyPassword, "label");
        pProxyServer.add(fProxyPassword);
        pProxyServer.add(lProxyEditorHelp, "span, grow");
        pLeft.add(pProxyServer);

        pLeft.add(lExternalProxyBypass, "span");
        pLeft.add(fExternalProxyBypass, "span");

        pLeft.add(bAlwaysBypassLocalhost, "span");

        add(pLeft);
    }

    public static void main(String[] args) {
        // test main
        new ExternalProxySettingsPanel().test();
    }

    /**
     * Enabled states come from the master checkbox and the authentication checkbox, and the domain
     * widgets are also gated by showDomainEditor. For example, with the panel enabled, SOCKS shown
     * and authentication ticked, username and password are enabled but domain is not. With the
     * master checkbox off, every field set here is disabled whatever the authentication box says.
     */
    protected void updateForm() {
        boolean selected = bEnabled.isSelected();

        lExternalProxyBypass.setEnabled(selected);
        fExternalProxyBypass.setEnabled(selected);

        lProtocolsTable.setEnabled(selected);
        protocolsTable.setEnabled(selected);

        lProxyHeading.setEnabled(selected);
        fProxyHost.setEnabled(selected);
        fProxyPort.setEnabled(selected);

        bRequiresAuthentication.setEnabled(selected);

        boolean auth = selected ? bRequiresAuthentication.isSelected() : false;

        lProxyDomain.setEnabled(showDomainEditor && auth);
        lProxyUsername.setEnabled(auth);
        lProxyPassword.setEnabled(auth);

        fProxyDomain.setEnabled(showDomainEditor && auth);
        fProxyUsername.setEnabled(auth);
        fProxyPassword.setEnabled(auth);

        lProxyEditorHelp.setEnabled(showDomainEditor && auth);

        bAlwaysBypassLocalhost.setEnabled(selected);
    }

    /**
     * Switches the shared editor to entry index: it saves edits into the previously shown entry,
     * copies the new entry's values into the fields and remembers that entry as editingConfig. A
     * port of zero or less is shown as an empty field. Enabled states change only when updateForm
     * is called separately, as setPanelConfiguration does.
     */
    final void loadConfig(final int index) {
        // Must run before editingConfig is replaced below, or the edits made to the previous
        // protocol would be lost.
        saveEditingConfig();

        lProxyHeading.setText(serverLabels[index]);

        MutableProxyConfig config = configs[index];
        fProxyHost.setText(config.getHost());
        fProxyPort.setText(config.getPort() > 0 ? ("" + config.getPort()) : "");
        bRequiresAuthentication.setSelected(config.isRequiresAuthentication());
        fProxyDomain.setText(config.getDomain());
        fProxyUsername.setText(config.getUsername());
        fProxyPassword.setText(config.getPassword());

        showDomainEditor = domainEditorSupported[index];

        editingConfig = config;
    }

    /**
     * Copies the editor fields into editingConfig. The port falls back to 0 when the text is not
     * an integer: "8080" stores 8080, while "" or "80a" throws NumberFormatException and stores 0,
     * which loadConfig later shows as an empty field.
     */
    private void saveEditingConfig() {
        if (editingConfig != null) {
            editingConfig.setHost(fProxyHost.getText());

            try {
                int port = Integer.parseInt(fProxyPort.getText());
                editingConfig.setPort(port);
            } catch (Exception e) {
                editingConfig.setPort(0);
            }

            editingConfig.setRequiresAuthentication(bRequiresAuthentication.isSelected());
            editingConfig.setDomain(fProxyDomain.getText());
            editingConfig.setUsername(fProxyUsername.getText());
            editingConfig.setPassword(new String(fProxyPassword.getPassword()));
        }
    }

    @Override
    public boolean save() {
        saveEditingConfig();

        return super.save();
    }

    @Override
    protected ExternalProxyConfiguration getConfiguration() {
        return ctx.getConfiguration().getExternalProxyConfiguration();
    }

    @Override
    protected ExternalProxyConfiguration newConfiguration() {
        return new ExternalProxyConfiguration();
    }

    @Override
    protected void getPanelConfiguration(ExternalProxyConfiguration configuration) {
        for (int i = 0; i < schemes.length; i++) {
            configuration.setConfiguration(schemes[i], configs[i]);
        }

        configuration.setEnabled(bEnabled.isSelected());
        configuration.setBypassDomains(DomainListCodec.parse(fExternalProxyBypass.getText()));
        configuration.setAlwaysBypassLocalhost(bAlwaysBypassLocalhost.isSelected());
    }

    @Override
    protected void setPanelConfiguration(ExternalProxyConfiguration configuration) {
        // Replaces every configs entry with the mutable form of the stored configuration for that
        // scheme; the table and editor then read from these entries.
        for (int i = 0; i < schemes.length; i++) {
            String scheme = schemes[i];
            configs[i] = configuration.getConfiguration(scheme).getMutable();
        }

        bEnabled.setSelected(configuration.isEnabled());
        fExternalProxyBypass.setText(DomainListCodec.format(configuration.getBypassDomains()));
        bAlwaysBypassLocalhost.setSelected(configuration.isAlwaysBypassLocalhost());

        // If a row is selected, loadConfig writes the current fields into the previously loaded
        // entry and then shows the selected row's new entry. With no row selected, the editor
        // keeps its old text.
        int i = protocolsTable.getSelectedRow();
        if (i != -1) {
            loadConfig(i);
        }
        // Runs last so the enabled states reflect both the loaded checkbox values and the
        // showDomainEditor value set by loadConfig.
        updateForm();
    }

    @Override
    protected void configurationUpdated() {
        ctx.getProxyManager().refreshExternalProxy();
    }
}

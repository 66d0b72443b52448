/*
 * Settings panel listing client SSL certificates by host location, with an editor form for each
 * row and import controls tied to the SSL certificate store. save rebuilds the configuration's
 * certificate list from the table rows and adds newly imported entries to the store. It then
 * deletes file-store files and store entries that the old configuration referenced but no row
 * references now. A security or I/O failure while rebuilding is reported and makes save return
 * false, while failures removing old store entries are ignored.
 */
package com.xk72.charles.gui.settings;

import com.renleto.CharlesContext;
import com.xk72.charles.config.ClientSSLCertificatesConfiguration;
import com.xk72.charles.gui.lib.EnabledTableModel;
import com.xk72.charles.gui.lib.FormUtils;
import com.xk72.charles.gui.lib.RowEditor;
import com.xk72.charles.gui.lib.ValueBinding;
import com.xk72.charles.ssl.SSLCertificateStore;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

import net.miginfocom.swing.MigLayout;

public class ClientSSLCertificatesSettingsPanel extends SettingsPanel {
    final ClientSSLCertificatesSettingsPanel$MyTableModel tableModel;

    public ClientSSLCertificatesSettingsPanel() {
        super(CharlesContext.getInstance().getBundle().getString("settings.clientSSLCertificates.name"));
        setHelp(ctx.getBundle().getString("settings.clientSSLCertificates.help"));

        final ClientSSLCertificatesConfiguration conf = ctx.getConfiguration().getClientSSLCertificatesConfiguration();

        final SSLCertificateStore certificateStore = ctx.getSSLManager().getCertificateStore();

        JPanel buttonPanel = new JPanel(new MigLayout("wrap, ins 0, fillx", "[fill]"));
        buttonPanel.add(FormUtils.createBlurb(ctx.getBundle().getString("settings.clientSSLCertificates.blurb")));

        tableModel = new ClientSSLCertificatesSettingsPanel$MyTableModel();
        // Rows are shown through an EnabledTableModel wrapper, and CertificateTableConfigurator is
        // handed the table to set up columns 1 and 2.
        ValueBinding binding = new ValueBinding<>(new EnabledTableModel(tableModel), new CertificateTableConfigurator(this));
        binding.setRowEditor((RowEditor) new ClientSSLCertificatesSettingsPanel$MyFormPanel(this));
        binding.setRowHeight(100);
        applyRenderer(binding.getTable());
        binding.addTo(buttonPanel);
        add(ImportCertificateHelper.createImportPanel(certificateStore, buttonPanel), "grow,push");
        tableModel.setCertificates(conf.getCertificates());

        buttonPanel.addComponentListener(new ClientCertificatesShownListener(this, conf));
    }

    private void applyRenderer(final JTable table) {
        // The existing String renderer is captured before it is replaced and passed to
        // CertificateCellRenderer.
        final TableCellRenderer delegate = table.getDefaultRenderer(String.class);
        table.setDefaultRenderer(String.class, new CertificateCellRenderer(this, delegate));
    }

    public void updateForm() {
    }

    @Override
    public boolean save() {
        try {
            ClientSSLCertificatesConfiguration conf = ctx.getConfiguration().getClientSSLCertificatesConfiguration();

            // Aliases the configuration referenced before this save; any still in these sets after
            // the row loop are deleted at the end.
            final Set<String> fileAliases = new HashSet<String>();
            final Set<String> storeAliases = new HashSet<String>();

            for (ClientSSLCertificatesConfiguration.ClientSSLCertificate ccv : conf.getCertificates()) {
                if (ccv.getCertificate() != null) {
                    if (ccv.getCertificate().getFileAlias() != null)
                        fileAliases.add(ccv.getCertificate().getFileAlias());
                    if (ccv.getCertificate().getStoreAlias() != null)
                        storeAliases.add(ccv.getCertificate().getStoreAlias());
                }
            }

            SSLCertificateStore store = ctx.getSSLManager().getCertificateStore();

            List<ClientSSLCertificatesConfiguration.ClientSSLCertificate> newCertificateList = new ArrayList<ClientSSLCertificatesConfiguration.ClientSSLCertificate>();

            for (ClientSSLCertificatesSettingsPanel$ClientCertificate ccv : tableModel.getRows()) {
                ClientSSLCertificatesConfiguration.ClientSSLCertificate newCert = new ClientSSLCertificatesConfiguration.ClientSSLCertificate();
                newCert.setEnabled(ccv.isEnabled());
                newCert.setLocation(ccv.getLocation());
                newCert.setCertificate(ccv.getCertificate());
                // Example: if the old configuration used store alias A and file alias F and the
                // only row now uses A, A leaves its set, F stays, and F is deleted from the file
                // store.
                if (ccv.getCertificate() != null) {
                    if (ccv.getActualCert() != null)
                        ccv.getCertificate().setStoreAlias(store.addCertificate(ccv.getActualCert()).getAlias());

                    if (ccv.getCertificate().getFileAlias() != null)
                        fileAliases.remove(ccv.getCertificate().getFileAlias());
                    if (ccv.getCertificate().getStoreAlias() != null)
                        storeAliases.remove(ccv.getCertificate().getStoreAlias());
                }

                newCertificateList.add(newCert);
            }
            // The configuration's list is replaced as a whole, including rows that have no
            // certificate.
            conf.setCertificates(newCertificateList);

            // remove stored files and keys no longer referenced by any certificate
            for (String fileAlias : fileAliases)
                ctx.getFileStore().delete(fileAlias);
            for (String storeAlias : storeAliases)
                try {
                    ctx.getSSLManager().getCertificateStore().removeEntry(storeAlias);
                } catch (GeneralSecurityException ignored) {
                } catch (IOException ignored) {
                }

            return true;
        } catch (GeneralSecurityException e) {
            // A failure here stops the steps after the failing call; if it came from the row loop,
            // the configuration's list is left unchanged.
            CharlesContext.getInstance().error("Failed to save certificates", e);
        } catch (IOException e) {
            CharlesContext.getInstance().error("Failed to save certificates", e);
        }

        return false;
    }
}

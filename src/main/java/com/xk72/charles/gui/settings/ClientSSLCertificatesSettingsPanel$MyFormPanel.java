/*
 * Editor form for one client certificate row: a host and port location field, a label naming the
 * chosen certificate, and buttons that import a PEM or P12 file. setValue loads a row into the
 * form, and an import reports its chosen entry through showActualCert. preSave refuses to go on
 * while no certificate is set. save writes the location, the certificate configuration and the
 * imported entry back into the same row object.
 */
package com.xk72.charles.gui.settings;

import com.xk72.certificate.CertificateEntry;
import com.xk72.charles.gui.lib.AbstractSettingsFormPanel;
import com.xk72.charles.gui.lib.FormUtils;
import com.xk72.charles.gui.lib.LocationPanel;
import com.xk72.charles.gui.lib.LocationsTableHelper;
import com.xk72.charles.gui.transaction.general.PrincipalFormatter;
import com.xk72.charles.ssl.CertificateConfiguration;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.security.cert.X509Certificate;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

class ClientSSLCertificatesSettingsPanel$MyFormPanel extends AbstractSettingsFormPanel<ClientSSLCertificatesSettingsPanel$ClientCertificate> {
        private final LocationPanel source;
        private final JLabel certificateName;
        /**
         * The row being edited; save changes this object in place, and getValue returns it.
         */
        private ClientSSLCertificatesSettingsPanel$ClientCertificate ccv;
        /**
         * Certificate configuration to save: either the row's existing one or a new one named
         * after an imported certificate's subject.
         */
        private CertificateConfiguration certificate;
        private static final String NO_CERTIFICATE_LABEL = "No Certificate";
        /**
         * Imported entry waiting to be stored; save copies it into the row so the settings panel
         * can add it to the certificate store.
         */
        private CertificateEntry actualCert;

        public ClientSSLCertificatesSettingsPanel$MyFormPanel(Component component) {
            super("Edit Client SSL Certificate", component);
            setHelp(this.ctx.getBundle().getString("settings.clientSSLCertificates.editor.help"));

            this.source = new LocationPanel(null, LocationsTableHelper.Mode.HOST_PORT);
            add(this.source.getPanel());
            this.certificateName = new JLabel();
            JPanel certPanel = new JPanel(new MigLayout("wrap,fill", "[fill,grow][][]"));
            certPanel.add(this.certificateName);

            certPanel.add(new JButton(new AbstractAction("Import PEM") {
                @Override
                public void actionPerformed(ActionEvent e) {
                    ImportCertificateHelper.importPem(ClientSSLCertificatesSettingsPanel$MyFormPanel.this, new FirstFormCertificateSelectedListener(ClientSSLCertificatesSettingsPanel$MyFormPanel.this));
                }
            }), "wmin button");
            certPanel.add(new JButton(new AbstractAction("Import P12") {
                @Override
                public void actionPerformed(ActionEvent e) {
                    ImportCertificateHelper.importP12(ClientSSLCertificatesSettingsPanel$MyFormPanel.this, new FirstFormCertificateSelectedListener(ClientSSLCertificatesSettingsPanel$MyFormPanel.this));
                }
            }), "wmin button");

            add(certPanel);
            String blurb = this.ctx.getBundle().getString("settings.clientSSLCertificates.editor.blurb");
            // The help label is added only when the bundle gives a non-empty blurb; null or an
            // empty string adds nothing.
            if ((blurb != null) && (blurb.length() > 0))
                add(FormUtils.createHelpLabel(blurb), "span,left,growx");
        }

        /**
         * Passing null clears the certificate and shows the no-certificate label, which makes
         * preSave fail until another import.
         */
        final void showActualCert(CertificateEntry actualCert) {
            this.actualCert = actualCert;

            if (actualCert != null) {
                final CertificateConfiguration certificate = new CertificateConfiguration();
                // The entry's certificate is cast to X509Certificate, so any other type throws
                // ClassCastException; its formatted subject principal becomes the configuration
                // name.
                certificate.setName(PrincipalFormatter.format(((X509Certificate) actualCert.getCertificate()).getSubjectX500Principal()));
                this.certificate = certificate;
                this.certificateName.setText(certificate.getName());
            } else {
                certificate = null;
                this.certificateName.setText(NO_CERTIFICATE_LABEL);
            }

        }

        @Override
        public void setValue(ClientSSLCertificatesSettingsPanel$ClientCertificate value) {
            this.ccv = value;
            // All three fields are overwritten from the row, so an import made while editing a
            // previous row is discarded.
            this.certificate = value.getCertificate();
            this.actualCert = value.getActualCert();
            this.source.setLocation(value.getLocation());
            this.certificateName.setText(value.getCertificate() != null ? value.getCertificate().getName() : NO_CERTIFICATE_LABEL);
        }

        @Override
        public ClientSSLCertificatesSettingsPanel$ClientCertificate getValue() {
            return this.ccv;
        }

        @Override
        public boolean preSave() throws SettingsException {
            // Throws before the base check runs whenever no certificate is set, whether none was
            // chosen or showActualCert cleared it.
            if (this.certificate == null)
                throw new SettingsException("No certificate selected");
            return super.preSave();
        }

        @Override
        public boolean save() {
            // Writes straight into the edited row; the settings panel's save later turns the rows
            // into configuration entries.
            this.ccv.setLocation(this.source.getLocation());
            this.ccv.setCertificate(this.certificate);
            this.ccv.setActualCert(this.actualCert);
            return true;
        }
    }

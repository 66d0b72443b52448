/*
 * Table model for the client certificate settings: setCertificates copies each configured
 * certificate into a new ClientCertificate row and replaces all rows, and the table shows each
 * row's location and certificate name as two String columns. New rows start with a fresh Location
 * and no certificate.
 */
package com.xk72.charles.gui.settings;

import com.xk72.charles.config.ClientSSLCertificatesConfiguration;
import com.xk72.charles.gui.lib.AbstractRowsTableModel;
import com.xk72.net.Location;

import java.util.ArrayList;
import java.util.List;

/**
 * The client certificates being edited: the location each is used for and the certificate's
 * name. A missing certificate shows as null.
 */
class ClientSSLCertificatesSettingsPanel$MyTableModel extends AbstractRowsTableModel<ClientSSLCertificatesSettingsPanel$ClientCertificate> {

    /**
     * Rows are copies, so edits do not touch the configuration until it is saved.
     */
    void setCertificates(final List<ClientSSLCertificatesConfiguration.ClientSSLCertificate> certificates) {
        // A null list gives an empty table rather than failing.
        final List<ClientSSLCertificatesSettingsPanel$ClientCertificate> rows = new ArrayList<ClientSSLCertificatesSettingsPanel$ClientCertificate>();
        if (certificates != null) {
            for (final ClientSSLCertificatesConfiguration.ClientSSLCertificate certificate : certificates) {
                final ClientSSLCertificatesSettingsPanel$ClientCertificate row = new ClientSSLCertificatesSettingsPanel$ClientCertificate();
                row.setEnabled(certificate.isEnabled());
                row.setLocation(certificate.getLocation());
                row.setCertificate(certificate.getCertificate());
                rows.add(row);
            }
        }
        setRows(rows);
        // The dirty flag is cleared after loading, so freshly loaded rows do not count as unsaved
        // edits.
        setDirty(false);
    }

    @Override
    public ClientSSLCertificatesSettingsPanel$ClientCertificate newRow() {
        final ClientSSLCertificatesSettingsPanel$ClientCertificate row = new ClientSSLCertificatesSettingsPanel$ClientCertificate();
        // A new row gets a fresh Location rather than null; its certificate stays unset.
        row.setLocation(new Location());
        return row;
    }

    @Override
    public int getColumnCount() {
        return 2;
    }

    @Override
    public String getColumnName(final int column) {
        // Any column other than 0 is treated as the certificate column.
        return column == 0 ? "Location" : "Certificate";
    }

    @Override
    public Class<?> getColumnClass(final int column) {
        return String.class;
    }

    @Override
    public Object getValueAt(final int row, final int column) {
        final ClientSSLCertificatesSettingsPanel$ClientCertificate certificate = getRowAt(row);
        if (column == 0) {
            // A missing location shows as empty text, while a missing certificate returns null.
            return certificate.getLocation() != null ? certificate.getLocation().toString() : "";
        }
        return certificate.getCertificate() != null ? certificate.getCertificate().getName() : null;
    }
}

/*
 * On an action event, looks up the certificate entry in the table's selected row and hands it to
 * the given selection listener; nothing happens when no row is selected.
 */
package com.xk72.charles.gui.settings;

import com.xk72.certificate.CertificateEntry;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JTable;

class CertificateSelectedActionListener implements ActionListener {
    final JTable table;
    final ImportCertificateHelper.CertificateSelectedListener listener;

    CertificateSelectedActionListener(final JTable table, final ImportCertificateHelper.CertificateSelectedListener listener) {
        this.table = table;
        this.listener = listener;
    }

    @Override
    public void actionPerformed(final ActionEvent e) {
        final int viewRow = this.table.getSelectedRow();
        if (viewRow >= 0) {
            // The selected index is in view order, so it is converted to a model index before the
            // model is read; with sorting or filtering the two can differ, for example view row 0
            // may be model row 3.
            final int row = this.table.convertRowIndexToModel(viewRow);
            // column -1 yields the row's certificate entry
            final CertificateEntry certificate = (CertificateEntry)this.table.getModel().getValueAt(row, -1);
            this.listener.certificateSelected(certificate);
        }
    }
}

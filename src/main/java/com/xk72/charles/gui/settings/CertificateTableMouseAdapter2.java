/*
 * Opens a dialog showing a certificate's chain when the user double-clicks a row in the
 * certificate table. mousePressed checks the click count, getCertificateAt maps the pointer to a
 * model row and reads its entry, and showChainPopup builds a form panel holding a chain view and
 * shows it at the click point.
 */
package com.xk72.charles.gui.settings;

import com.xk72.charles.gui.lib.DialogUtils;
import com.xk72.charles.gui.lib.FormUtils;

import com.xk72.certificate.CertificateEntry;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JPanel;
import javax.swing.JTable;

class CertificateTableMouseAdapter2 extends MouseAdapter {
    final JTable table;

    CertificateTableMouseAdapter2(final JTable table) {
        super();
        this.table = table;
    }

    @Override
    public void mousePressed(final MouseEvent e) {
        // A click count above one means a second press, so single presses are ignored.
        if (e.getClickCount() > 1) {
            final CertificateEntry certificate = getCertificateAt(e);
            if (certificate != null)
                showChainPopup(certificate, e);
        }
    }

    private void showChainPopup(final CertificateEntry certificate, final MouseEvent e) {
        final JPanel panel = new JPanel();
        panel.setLayout(FormUtils.createFormLayout());
        panel.add(new CertificateChainPanel().setCertificates(certificate.getCertificateChain()));
        DialogUtils.showDialogAt(panel, this.table, e.getPoint());
    }

    private CertificateEntry getCertificateAt(final MouseEvent e) {
        final int viewRow = this.table.rowAtPoint(e.getPoint());
        // rowAtPoint returns -1 below the last row, which yields null and no dialog.
        if (viewRow >= 0) {
            final int row = this.table.convertRowIndexToModel(viewRow);
            // column -1 yields the row's certificate entry
            return (CertificateEntry)this.table.getModel().getValueAt(row, -1);
        }
        return null;
    }
}

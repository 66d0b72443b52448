/*
 * Opens a save dialog for the root certificate that offers a PEM and a binary CER filter. The
 * configured chooser and both filters are passed to FileChooserFactory.showSaveDialog through an
 * SSLCertificateFileAdapter.
 */
package com.xk72.charles.gui.menus;

import com.xk72.charles.gui.lib.FileChooserFactory;
import com.xk72.charles.lib.CompositeFileFilter;

import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.AbstractAction;
import javax.swing.JFileChooser;

public class SaveSSLCACertificateAction extends AbstractAction {

    /**
     * Offered without an extension, placed in the chooser's current directory.
     */
    static final String BASE_NAME = "charles-ssl-proxying-certificate";

    public SaveSSLCACertificateAction() {
        super("Save Charles Root Certificate…");
    }

    public void actionPerformed(ActionEvent event) {
        JFileChooser fc = FileChooserFactory.createFileChooser();

        CompositeFileFilter pemFilter = new CompositeFileFilter("pem", "Base 64 encoded certificate");
        CompositeFileFilter cerFilter = new CompositeFileFilter("cer", "Binary certificate");
        fc.addChoosableFileFilter(pemFilter);
        fc.addChoosableFileFilter(cerFilter);
        fc.setFileFilter(pemFilter);
        // With the all-files filter removed, the chosen filter is one of the two certificate
        // filters, PEM unless the user switches.
        fc.setAcceptAllFileFilterUsed(false);
        fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);

        fc.setSelectedFile(new File(fc.getCurrentDirectory(), BASE_NAME));
        FileChooserFactory.showSaveDialog(fc, null, new SSLCertificateFileAdapter(this, pemFilter, cerFilter));
    }
}

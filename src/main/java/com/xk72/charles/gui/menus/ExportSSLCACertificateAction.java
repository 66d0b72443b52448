/*
 * Menu action that copies the root certificate file and its private key file, as located by the
 * SSL manager, into a folder the user chooses. Cancelling the chooser does nothing, and a missing
 * file or a failed copy is reported through the context's error call.
 */
package com.xk72.charles.gui.menus;

import com.renleto.CharlesContext;
import com.xk72.charles.gui.CharlesFrame;
import com.xk72.util.StreamUtils;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.JFileChooser;

/**
 * Exports the root certificate together with its private key: both files are copied into the
 * chosen folder.
 */
public class ExportSSLCACertificateAction extends AbstractAction {

    public ExportSSLCACertificateAction() {
        super("Export Root Certificate and Private Key…");
    }

    public void actionPerformed(ActionEvent event) {
        JFileChooser fc = new JFileChooser();
        fc.setDialogTitle("Export Root Certificate and Private Key");
        fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        // Any result other than approval, including closing the dialog, ends the action before
        // anything is read or copied.
        if (fc.showSaveDialog(CharlesFrame.getMainFrame()) != JFileChooser.APPROVE_OPTION) {
            return;
        }
        File dir = fc.getSelectedFile();
        try {
            File certFile = CharlesContext.getInstance().getSSLManager().getCertificateFile();
            File keyFile = CharlesContext.getInstance().getSSLManager().getKeyFile();
            // Both files are checked before either copy, so a missing key never leaves a lone
            // certificate in the folder.
            if (!certFile.exists() || !keyFile.exists())
                throw new FileNotFoundException("Couldn't find certificate file.");
            // Each copy keeps its source file name, and an IOException from the first copy skips
            // the second.
            StreamUtils.copyFile(certFile, new File(dir, certFile.getName()));
            StreamUtils.copyFile(keyFile, new File(dir, keyFile.getName()));
        } catch (IOException e) {
            CharlesContext.getInstance().error("Failed to export the root certificate: " + e.getMessage());
        }
    }
}

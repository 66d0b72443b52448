/*
 * Saves one transaction's decoded request or response body to a file the user picks. The abstract
 * base runs the whole dialog flow. It gets the bytes from getBody(), which the nested Request and
 * Response subclasses supply from their side of the transaction. It then suggests a file name
 * derived from the URL, asks before overwriting an existing file, and writes the bytes.
 * SaveTransactionsAction also uses fileNameFor to name its files.
 */
package com.xk72.charles.gui.transaction.actions;

import com.xk72.charles.gui.lib.ExtendedJOptionPane;
import com.xk72.charles.gui.lib.FileChooserFactory;
import com.xk72.charles.lib.DomainListCodec;
import com.xk72.charles.lib.PathUtils;
import com.xk72.charles.model.Transaction;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.JFileChooser;

public abstract class SaveBodyAction extends AbstractAction {
    protected Transaction transaction;

    public SaveBodyAction(String s, Transaction transaction) {
        super(s);
        this.transaction = transaction;
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        if(transaction != null) {
            try {
                JFileChooser chooser = FileChooserFactory.createFileChooser();
                // The body is read before the dialog opens, so a decoding IOException shows the
                // error dialog without ever asking for a file.
                byte body[] = getBody();
                File directory = chooser.getCurrentDirectory();
                chooser.setSelectedFile(new File(directory, fileNameFor(transaction)));
                // 0 is JFileChooser.APPROVE_OPTION; cancelling or a dialog error skips saving.
                if(chooser.showSaveDialog((Component)event.getSource()) == 0) {
                    File selectedFile = chooser.getSelectedFile();
                    // Short-circuit: a new file is written without asking, while an existing one
                    // is overwritten only if "Replace" (index 0) is chosen.
                    if(!selectedFile.exists() || ExtendedJOptionPane.showOptions((Component)event.getSource(), "A file named \"" + selectedFile.getName() + "\" already exists.", "Replace Existing File", 2, 2, null, new String[] {
                        "Replace", "Cancel"
                    }, "Replace") == 0) {
                        // Try-with-resources closes the stream even when the write fails, and the
                        // IOException reaches the catch below.
                        try (FileOutputStream stream = new FileOutputStream(selectedFile)) {
                            stream.write(body);
                            stream.flush();
                        }
                    }
                }
            } catch(IOException e) {
                ExtendedJOptionPane.showMessage((Component)event.getSource(), e, "Save Error", 0);
            }
        }
    }

    protected abstract byte[] getBody() throws IOException;

    /**
     * Keeps the text after the last '/' of the path, or the host when there is no path, then
     * normalizes and encodes it. With no '/', lastIndexOf gives -1 and the whole string is kept.
     * For example, "/img/logo.png" becomes "logo.png" before normalizing. A path ending in '/'
     * gives an empty string, which buildRelativePath replaces with index.html.
     */
    public static final String fileNameFor(Transaction transaction) {
        String s;
        if(transaction.getPath() != null)
            s = transaction.getPath();
        else if(transaction.getHost() != null)
            s = transaction.getHost();
        else
            s = "";
        s = s.substring(s.lastIndexOf('/') + 1);
        s = PathUtils.normalize(s);
        s = DomainListCodec.encode(s, false);
        return s;
    }

    public static class Request extends SaveBodyAction {
        public Request(Transaction transaction) {
            super("Save Request\u2026", transaction);
        }

        @Override
        protected byte[] getBody() throws IOException {
            return transaction.getDecodedRequestBody();
        }
    }

    public static class Response extends SaveBodyAction {
        public Response(Transaction transaction) {
            super("Save Response\u2026", transaction);
        }

        @Override
        protected byte[] getBody() throws IOException {
            return transaction.getDecodedResponseBody();
        }
    }
}

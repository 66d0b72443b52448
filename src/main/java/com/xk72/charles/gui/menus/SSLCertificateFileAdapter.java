/*
 * Saves the SSL manager's certificate to a file picked in a chooser. Of its SaveableFile methods,
 * only resolveFile and scanFile do work; getSelectedFile and getFileFilter return null, and
 * onFileSelected is empty.
 */
package com.xk72.charles.gui.menus;

import com.renleto.CharlesContext;
import com.xk72.charles.gui.lib.FileChooserFactory;
import com.xk72.charles.gui.lib.SaveableFile;
import com.xk72.charles.lib.CompositeFileFilter;
import com.xk72.util.StreamUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import javax.swing.filechooser.FileFilter;

class SSLCertificateFileAdapter implements SaveableFile {
	final CompositeFileFilter certFilter, keyFilter;
	final SaveSSLCACertificateAction action;

	SSLCertificateFileAdapter(SaveSSLCACertificateAction action, CompositeFileFilter certFilter, CompositeFileFilter keyFilter){
		super();
		this.action = action;
		this.certFilter = certFilter;
		this.keyFilter = keyFilter;
	}
   @Override
   public File getSelectedFile() {
      return null;
   }
   @Override
   public FileFilter getFileFilter() {
      return null;
   }
   @Override
   public void onFileSelected(File file, FileFilter fileFilter) {

   }
   @Override
   public File resolveFile(File selectedFile) {
      // A picked folder gets the suggested base name with the chosen filter's extension, so the
      // folder itself is never replaced.
      if (selectedFile.isDirectory())
         return new File(selectedFile, SaveSSLCACertificateAction.BASE_NAME + "." + ((CompositeFileFilter) FileChooserFactory.getSharedChooser().getFileFilter()).getExtensions().get(0));
      return selectedFile;
   }
   @Override
   public void scanFile(File selectedFile, FileFilter fileFilter) throws IOException {
      // Filters are matched by identity with the two passed to the constructor; any other filter
      // writes nothing.
      if (fileFilter == certFilter)
      {
         File certFile = CharlesContext.getInstance().getSSLManager().getCertificateFile();
         // A missing source file is reported as FileNotFoundException instead of silently copying
         // nothing.
         if (!certFile.exists())
            throw new FileNotFoundException("Couldn't find certifiate file.");

         StreamUtils.copyFile(certFile, selectedFile);
      }
      else if (fileFilter == keyFilter)
      {
         // The second filter is the binary (DER) certificate, so the certificate is written, not
         // the private key.
         try {
            // Files.write with no options creates the file or truncates an existing one; the
            // encoding exception is wrapped so that callers only handle IOException.
            java.nio.file.Files.write(selectedFile.toPath(), CharlesContext.getInstance().getSSLManager().getRootCertificate().getEncoded());
         } catch (java.security.cert.CertificateEncodingException e) {
            throw new IOException(e);
         }
      }
   }
}

/*
 * Exports the proxy's root SSL certificate to a file, choosing the encoding from the file
 * extension. A wrong argument list prints the usage and exits with status 1. An I/O or encoding
 * failure prints a message and also exits with status 1.
 */
package com.xk72.charles.command;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Base64;

/**
 * Works on the root certificate used for SSL proxying, without starting the proxy.
 */
public class SSLCertificateCommand extends Command {

    private final String[] args;

    public SSLCertificateCommand(String[] args) {
        this.args = args;
    }

    public static void printUsage() {
        System.out.println("ssl export <outfile>");
        System.out.println("  Saves the root certificate: binary (DER) for a .cer or .der file, otherwise base 64 (PEM).");
    }

    @Override
    public void run() {
        // Only the form "export <outfile>" is accepted.
        if (args.length != 2 || !"export".equals(args[0])) {
            printUsage();
            System.exit(1);
        }

        File file = new File(args[1]);
        // Lower-cased so that names such as "ROOT.CER" or "root.Der" also select the binary form.
        String name = file.getName().toLowerCase();
        try (OutputStream out = new FileOutputStream(file)) {
            X509Certificate certificate = context.getSSLManager().getRootCertificate();
            if (name.endsWith(".cer") || name.endsWith(".der")) {
                out.write(certificate.getEncoded());
            } else {
                // The PEM text is the DER bytes in base 64, wrapped at 64 characters per line with
                // LF separators. The MIME encoder puts no newline after the last line, so one is
                // added before the END line.
                String pem = "-----BEGIN CERTIFICATE-----\n"
                        + Base64.getMimeEncoder(64, new byte[] {'\n'}).encodeToString(certificate.getEncoded())
                        + "\n-----END CERTIFICATE-----\n";
                // PEM text is plain ASCII, so US-ASCII writes one byte per character.
                out.write(pem.getBytes(StandardCharsets.US_ASCII));
            }
        } catch (IOException | CertificateEncodingException e) {
            System.err.println("Failed to export the root certificate to " + file + ": " + e.getMessage());
            System.exit(1);
        }
    }
}

/*
 * Turns certificates into tree nodes for the overview table and provides the text helpers behind
 * them. An X.509 certificate gets a root labelled by format, with rows for serial, type, subject
 * and issuer, validity dates, SHA-1 and SHA-256 fingerprints and the full text. Any other
 * certificate gets only its type, key algorithm and text.
 */
package com.xk72.charles.gui.transaction.general;

import com.xk72.charles.gui.lib.treetable.DefaultTreeTableNode;
import com.xk72.charles.lib.ValueFormatter;

import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.security.auth.x500.X500Principal;
import javax.swing.tree.MutableTreeNode;

public class PrincipalFormatter {
    private final static String DASH_PLACEHOLDER = "-";

    public static MutableTreeNode buildCertificateNode(Certificate certificate, ValueFormatter formatter) {
        if (certificate instanceof X509Certificate) {
            X509Certificate x509 = (X509Certificate) certificate;

            X500Principal subject = x509.getSubjectX500Principal();
            DefaultTreeTableNode rootNode = new DefaultTreeTableNode(format(subject));
            // toByteArray is the two's complement form, so a serial whose top bit is set keeps a
            // leading zero byte: 128 gives 00:80, not 80.
            rootNode.add(new DefaultTreeTableNode("Serial Number", formatFingerprint(x509.getSerialNumber().toByteArray())));
            rootNode.add(new DefaultTreeTableNode("Type", x509.getType() + " [v" + x509.getVersion() + "] (" + x509.getSigAlgName() + ")"));
            rootNode.add(buildPrincipalNode("Issued To", subject));
            rootNode.add(buildPrincipalNode("Issued By", x509.getIssuerX500Principal()));
            if (x509.getNotBefore() != null) {
                rootNode.add(new DefaultTreeTableNode("Not Valid Before", formatter.formatDateTime(x509.getNotBefore())));
            }
            if (x509.getNotAfter() != null) {
                rootNode.add(new DefaultTreeTableNode("Not Valid After", formatter.formatDateTime(x509.getNotAfter())));
            }

            try {
                // Both digests cover the DER encoding. fpNode is attached only after both succeed,
                // so a failure in encoding or in looking up an algorithm leaves out the whole
                // Fingerprints row rather than half of it.
                byte[] encoded = x509.getEncoded();
                DefaultTreeTableNode fpNode = new DefaultTreeTableNode("Fingerprints");
                fpNode.add(new DefaultTreeTableNode("SHA-1", formatFingerprint(MessageDigest.getInstance("SHA-1").digest(encoded))));
                fpNode.add(new DefaultTreeTableNode("SHA-256", formatFingerprint(MessageDigest.getInstance("SHA-256").digest(encoded))));
                rootNode.add(fpNode);
            } catch (Exception ignored) {
            }

            rootNode.add(new DefaultTreeTableNode("Full Details", certificate.toString()));
            return rootNode;
        } else {
            DefaultTreeTableNode rootNode = new DefaultTreeTableNode(certificate.getType());
            rootNode.add(new DefaultTreeTableNode("Public Key Algorithm", certificate.getPublicKey().getAlgorithm()));
            rootNode.add(new DefaultTreeTableNode("Details", certificate.toString()));
            return rootNode;
        }
    }

    /**
     * Returns the first RDN of type "CN", compared case-sensitively. Without one, it returns the
     * last RDN in LdapName order, which is the leftmost in the RFC 2253 string. A parse failure
     * or an empty name falls back to toString().
     */
    public static String format(X500Principal principal) {
        try {
            LdapName name = new LdapName(principal.getName(X500Principal.RFC2253));
            // LdapName lists RDNs right to left relative to the string, so with several CN entries
            // the rightmost one in the RFC 2253 string wins.
            for (Rdn rdn : name.getRdns()) {
                if ("CN".equals(rdn.getType())) {
                    return String.valueOf(rdn.getValue());
                }
            }
            if (name.isEmpty()) {
                return principal.toString();
            }
            // For OU=Dev,O=Example with no CN, index size-1 is OU=Dev, giving Dev.
            return String.valueOf(name.getRdn(name.size() - 1).getValue());
        } catch (InvalidNameException e) {
            return principal.toString();
        }
    }

    private static MutableTreeNode buildPrincipalNode(String name, X500Principal principal) {
        DefaultTreeTableNode node = new DefaultTreeTableNode(name);
        try {
            LdapName ldapName = new LdapName(principal.getName(X500Principal.RFC2253));
            for (Rdn rdn : ldapName.getRdns()) {
                // Inserting each RDN at index 0 reverses LdapName order back into string order:
                // CN=a,O=b yields children CN then O.
                node.insert(new DefaultTreeTableNode(rdn.getType(), rdn.getValue()), 0);
            }
        } catch (InvalidNameException e) {
            node.add(new DefaultTreeTableNode("Value", principal.toString()));
        }
        return node;
    }

    /**
     * Formats bytes as colon-separated uppercase hex pairs.
     */
    public static String formatFingerprint(byte[] bytes) {
        if (bytes == null) {
            return DASH_PLACEHOLDER;
        }

        if (bytes.length == 0) {
            return "";
        }

        // The capacity is exact: two hex digits per byte plus one colon between each pair, so 3
        // bytes need 8 chars.
        StringBuilder sb = new StringBuilder(bytes.length * 3 - 1);
        // The mask drops the sign bits that the shift copies in from a negative byte: (byte)0xFF
        // >> 4 is -1, and -1 & 0xf is 15, printed as F.
        sb.append(toHexDigit((bytes[0] >> 4) & 0xf));
        sb.append(toHexDigit(bytes[0] & 0xf));
        for (int i = 1; i < bytes.length; i++) {
            sb.append(':');
            sb.append(toHexDigit((bytes[i] >> 4) & 0xf));
            sb.append(toHexDigit(bytes[i] & 0xf));
        }
        return sb.toString();
    }

    /**
     * Takes 0 to 15 only; 10 to 15 map to uppercase A to F.
     */
    private static char toHexDigit(int i) {
        if (i < 10) {
            return (char) ('0' + i);
        } else {
            return (char) ('A' + (i - 10));
        }
    }
}

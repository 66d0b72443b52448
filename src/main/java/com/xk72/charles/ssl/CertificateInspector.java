/*
 * Computes digests over the certificate's DER encoding and writes them and the raw bytes as
 * uppercase hex.
 */
package com.xk72.charles.ssl;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;

/**
 * Computes the fingerprints of a certificate.
 */
public class CertificateInspector {

	private X509Certificate certificate;

	public CertificateInspector withCertificate(X509Certificate certificate) {
		this.certificate = certificate;
		return this;
	}

	public CertificateFingerprints computeFingerprints() throws CertificateEncodingException, NoSuchAlgorithmException {
		// withCertificate must run first; a null certificate throws NullPointerException here.
		byte[] der = certificate.getEncoded();
		return new CertificateFingerprints(
				hex(MessageDigest.getInstance("SHA-1").digest(der)),
				hex(MessageDigest.getInstance("SHA-256").digest(der)),
				hex(MessageDigest.getInstance("MD5").digest(der)),
				hex(certificate.getSubjectX500Principal().getEncoded()),
				hex(der));
	}

	private static String hex(byte[] bytes) {
		StringBuilder buf = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			// Each byte becomes two digits: 0xA7 gives 10 then 7, i.e. "a7".
			buf.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
		}
		// forDigit yields lowercase letters, so "a7" ends up "A7".
		return buf.toString().toUpperCase();
	}
}

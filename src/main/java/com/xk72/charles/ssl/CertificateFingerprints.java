package com.xk72.charles.ssl;

/**
 * The fingerprints of a certificate, in hex, in the order the simulator install script takes
 * them: SHA-1, SHA-256, MD5, the subject and the certificate itself (DER).
 */
public class CertificateFingerprints {

	private final String sha1;
	private final String sha256;
	private final String md5;
	private final String subject;
	private final String data;

	/**
	 * Package-private, so only this package builds it. The accessors are named by the script
	 * argument each one fills.
	 */
	CertificateFingerprints(String sha1, String sha256, String md5, String subject, String data) {
		this.sha1 = sha1;
		this.sha256 = sha256;
		this.md5 = md5;
		this.subject = subject;
		this.data = data;
	}

	public String firstScriptArgument() {
		return sha1;
	}

	public String secondScriptArgument() {
		return sha256;
	}

	public String thirdScriptArgument() {
		return md5;
	}

	public String fourthScriptArgument() {
		return subject;
	}

	public String fifthScriptArgument() {
		return data;
	}
}

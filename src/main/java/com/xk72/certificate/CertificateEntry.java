package com.xk72.certificate;

import java.security.Key;
import java.security.PrivateKey;
import java.security.cert.Certificate;

/**
 * A certificate with its key and chain, under the alias it has in a key store (null when it is in
 * none).
 */
public class CertificateEntry
{
	private final String alias;
	private final Certificate certificate;
	private final Key key;
	private final Certificate[] certificateChain;

	public CertificateEntry(String alias, Certificate certificate, Key key, Certificate[] certificateChain)
	{
		this.alias = alias;
		this.certificate = certificate;
		this.key = key;
		// The array is kept as given, without a copy.
		this.certificateChain = certificateChain;
	}

	public String getAlias()
	{
		return alias;
	}

	public Certificate getCertificate()
	{
		return certificate;
	}

	public Key getKey()
	{
		return key;
	}

	public PrivateKey getPrivateKey()
	{
		// A key that is not a private key, such as a secret key, makes this cast throw
		// ClassCastException.
		return (PrivateKey) key;
	}

	public Certificate[] getCertificateChain()
	{
		return certificateChain;
	}
}

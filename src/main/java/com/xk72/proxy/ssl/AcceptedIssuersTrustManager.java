/*
 * Wraps another X509TrustManager and treats certificates added at runtime as extra trusted
 * issuers. A server chain whose last certificate equals one of the extras is accepted without
 * asking the delegate. Every other server chain, and every client chain, is checked by the
 * delegate. getAcceptedIssuers returns the delegate's issuers followed by the extras, and caches
 * the combined array until addAcceptedIssuer clears it.
 */
package com.xk72.proxy.ssl;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.X509TrustManager;

public class AcceptedIssuersTrustManager implements X509TrustManager {

	private X509TrustManager delegate;
	private List<X509Certificate> extraIssuers;
	private X509Certificate[] cachedIssuers;
	
	public AcceptedIssuersTrustManager(X509TrustManager delegate) {
		this.delegate = delegate;
	}

	@Override
	public void checkClientTrusted(X509Certificate[] x509, String arg1) throws CertificateException {
		delegate.checkClientTrusted(x509, arg1);
	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String arg1) throws CertificateException {
		// Only the last element of the chain is compared, using equals; an empty chain throws
		// ArrayIndexOutOfBoundsException.
		X509Certificate cert = chain[chain.length - 1];
		if (extraIssuers != null) {
			for (X509Certificate extra : extraIssuers) {
				if (cert.equals(extra)) {
					return;
				}
			}
		}
		
		delegate.checkServerTrusted(chain, arg1);
	}
	
	@Override
	public X509Certificate[] getAcceptedIssuers() {
		if (cachedIssuers != null) {
			return cachedIssuers;
		}
		
		X509Certificate[] issuers = delegate.getAcceptedIssuers();
		
		if (extraIssuers != null) {
			X509Certificate[] extras = extraIssuers.toArray(new X509Certificate[extraIssuers.size()]);

			X509Certificate[] newIssuers = new X509Certificate[issuers.length + extras.length];
			System.arraycopy(issuers, 0, newIssuers, 0, issuers.length);
			System.arraycopy(extras, 0, newIssuers, issuers.length, extras.length);
			
			issuers = newIssuers;
		}
		
		// Later callers receive this same array instance until the cache is cleared.
		cachedIssuers = issuers;
		return issuers;
	}

	public void addAcceptedIssuer(X509Certificate cert) {
		if (cert == null) {
			throw new NullPointerException("addAcceptedIssuer certificate was null");
		}
		
		if (extraIssuers == null) {
			extraIssuers = new ArrayList<X509Certificate>();
		}
		
		extraIssuers.add(cert);
		cachedIssuers = null;
	}

}

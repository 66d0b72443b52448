/*
 * Trust manager whose client and server checks return without throwing in every overload, so any
 * certificate chain and auth type is accepted. It reports no accepted issuers.
 */
package com.xk72.proxy.ssl;

import java.net.Socket;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.X509ExtendedTrustManager;

/**
 * Trust manager which does not do any verification of the certificates.
 */
public class TrustAllManager extends X509ExtendedTrustManager {
  
  public void checkClientTrusted(X509Certificate[] certificates, String s) {
  }

  public void checkServerTrusted(X509Certificate[] certificates, String s) {
  }

  public void checkClientTrusted(X509Certificate[] certificates, String s, Socket socket) {
  }

  public void checkServerTrusted(X509Certificate[] certificates, String s, Socket socket) {
  }

  public void checkClientTrusted(X509Certificate[] certificates, String s, SSLEngine engine) {
  }

  public void checkServerTrusted(X509Certificate[] certificates, String s, SSLEngine engine) {
  }

  public X509Certificate[] getAcceptedIssuers() {
    // Returns an empty array rather than null, so callers iterating over the issuers see zero
    // entries.
    return new X509Certificate[0];
  }
}

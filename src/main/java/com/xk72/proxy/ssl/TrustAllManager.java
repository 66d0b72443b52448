package com.xk72.proxy.ssl;

import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * Trust manager which does not do any verification of the certificates.
 */
public class TrustAllManager implements X509TrustManager {
  
  public void checkClientTrusted(X509Certificate[] certificates, String s) {
  }

  public void checkServerTrusted(X509Certificate[] certificates, String s) {
  }

  public X509Certificate[] getAcceptedIssuers() {
    return new X509Certificate[0];
  }
}

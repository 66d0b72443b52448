package com.xk72.proxy.ssl;

import java.security.KeyStore;
import java.security.KeyStoreException;

/**
 * Source for key stores/certificates.
 */
public interface KeyStoreSource {

  boolean hasCertificate(String serverName, int port);
  
  /**
   * Stores a certificate for a server.
   * 
   * @param serverName       Name of the remote server this certificate represents
   * @param port             Port number of the service
   * @param keyStore         Keystore implementation for the certificate
   * @param keyPass          Key password for the key in the certificate
   */
  void storeCertificate(String serverName, int port, KeyStore keyStore, char[] keyPass) throws KeyStoreException;
}

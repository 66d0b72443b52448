package com.xk72.proxy.ssl;

import java.security.KeyStore;
import java.security.KeyStoreException;

/**
 * Source for key stores/certificates.
 */
public interface KeyStoreSource {

  /**
   * Takes the same server name and port pair as populateKeyStore; nothing here fixes a rule for
   * null names.
   */
  boolean hasKeyStore(String serverName, int port);
  
  /**
   * Adds the certificates for a server to the key store.
   * 
   * @param serverName       Name of the remote server this certificate represents
   * @param port             Port number of the service
   * @param keyStore         Keystore implementation for the certificate
   * @param keyPass          Key password for the key in the certificate
   */
  void populateKeyStore(String serverName, int port, KeyStore keyStore, char[] keyPass) throws KeyStoreException;
}

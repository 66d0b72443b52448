/*
 * Value key pairing an X.500 subject with an X.509 certificate for use in hash-based collections.
 * Two keys match only when both parts are equal, and a null part matches only null.
 */
package com.xk72.proxy.ssl;

import java.security.cert.X509Certificate;

import javax.security.auth.x500.X500Principal;

/**
 * Key for a certificate and principal.
 */
class CertificateKey {

  private final X500Principal subject;
  private final X509Certificate certificate;

  public CertificateKey(X500Principal subject, X509Certificate certificate) {
    super();
    this.subject = subject;
    this.certificate = certificate;
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    // A null part hashes as 0, so the result is 31 * (31 + certificate hash) + subject hash.
    result = prime * result + ((certificate == null) ? 0 : certificate.hashCode());
    result = prime * result + ((subject == null) ? 0 : subject.hashCode());
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    // Uses an exact class match rather than instanceof, so no subclass instance ever equals a
    // CertificateKey.
    if (getClass() != obj.getClass())
      return false;
    CertificateKey other = (CertificateKey) obj;
    if (certificate == null) {
      if (other.certificate != null)
        return false;
    } else if (!certificate.equals(other.certificate))
      return false;
    if (subject == null) {
      if (other.subject != null)
        return false;
    } else if (!subject.equals(other.subject))
      return false;
    return true;
  }  
}

package com.xk72.proxy.ssl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyManagementException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAKeyPairGenerator;
import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.interfaces.DHPublicKey;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;
import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v1CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import com.xk72.certificate.CertificateEntry;
import com.xk72.util.Strings;

import lombok.SneakyThrows;

@SuppressWarnings("unused")
public class SSLContextFactory {
  private static final Logger logger = Logger.getLogger(SSLContextFactory.class.getCanonicalName());
  public static final String KEY_ALGORITHM = "RSA";
  /**
   * Typed as Object so it reaches createContext as the key generator parameter. An Integer there
   * selects initialize(int), giving 2048-bit keys here.
   */
  public static final Object KEY_SIZE = 2048;
  public static final String SIGNATURE_ALGORITHM = "SHA256WITHRSA";
  private static final int VERSION_3 = 3;
  private static final int VERSION_4 = 4;

  private static char[] PASSWORD = "f4yX36O843LLpRw2zb6eICNBT8S6r74e".toCharArray();
  private static char[] derivedPassword = null;

  private static Map<CertificateKey, SSLContext> contextCache = new HashMap<>();
  private static boolean cacheEnabled = true;
  /**
   * Serials start at the load time in milliseconds and grow by one per createContext call, so a
   * restart normally continues above earlier serials.
   */
  private static long serialCounter = System.currentTimeMillis();
  private static SecureRandom random = new SecureRandom();
  private static SSLContext defaultContext = null;
  private static X509Certificate caCertificate = null;
  private static PrivateKey caPrivateKey = null;
  private static KeyStoreSource keyStoreSource = null;
  private static String protocol;
  private static File cacheDirectory;

  static {
    Security.addProvider(new BouncyCastleProvider());

    // Prefer the "SSL_TLS" protocol name when a provider offers it, otherwise fall back to "SSL".
    // newSSLContext always uses the name chosen here.
    try {
      SSLContext.getInstance("SSL_TLS");
      protocol = "SSL_TLS";
    } catch (NoSuchAlgorithmException ex) {
      protocol = "SSL";
    }
  }

  public static void setKeyStoreSource(KeyStoreSource source) {
    keyStoreSource = source;
  }

  public static void setCacheDirectory(File dir) {
    cacheDirectory = dir;
  }

  public static SSLContext getContextForHost(String host) {
    return createContextForSubject(buildSubjectName(host), host);
  }

  /*
   * Internal use
   */
  private static String buildSubjectName(String cn) {
    return "CN=" + cn + ", C=NZ, O=Example Labs, OU=Charles";
  }

  /**
   * Validity runs from 30 days before now to 365 days after now, e.g. 1000*60*60*24*30 =
   * 2,592,000,000 ms back. The long operands keep these products out of int range. With no
   * template, the host becomes the only DNS subject alternative name.
   */
  private static SSLContext createContextForSubject(String subject, String host) {
    return createContext(
        new X500Principal(subject),
        new Date(System.currentTimeMillis() - 1000L * 60L * 60L * 24 * 30),
        new Date(System.currentTimeMillis() + 1000L * 60L * 60L * 24 * 365L),
        null, host,
        KEY_ALGORITHM, KEY_SIZE);
  }

  /**
   * Must run before any certificate is generated. createContextWithSerial throws while either CA
   * value is null, and derivedPassword, which protects every generated and saved key store, is set
   * only here.
   */
  public static void setCertificateAuthority(X509Certificate cert, PrivateKey privateKey) {
    caPrivateKey = privateKey;
    caCertificate = cert;
    // contexts issued by a previous authority must not be served again
    synchronized (contextCache) {
      contextCache.clear();
    }

    // SHA-1 of "4" plus the CA subject, issuer and serial. The same CA therefore yields the same
    // password across runs, which lets key stores saved under cacheDirectory be reopened.
    derivedPassword = Strings.sha1(
        ("4") +
            cert.getSubjectDN() +
            cert.getIssuerDN() +
            cert.getSerialNumber()
    ).toCharArray();
  }

  public static String getDerivedPassword() {
    // Throws NullPointerException until setCertificateAuthority has run.
    return new String(derivedPassword);
  }

  /**
   * Uses PASSWORD rather than derivedPassword, so this works without a CA. The context is served
   * to lookups that build a CertificateKey from the same subject and certificate.
   */
  public static void registerCertificate(CertificateEntry entry) throws IOException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException {
    KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
    ks.load(null, PASSWORD);
    ks.setKeyEntry("mycert", entry.getPrivateKey(), PASSWORD, entry.getCertificateChain());

    KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    keyManagerFactory.init(ks, PASSWORD);
    TrustManager[] trustManagers = createTrustManagers();

    SSLContext sslContext = newSSLContext();
    sslContext.init(keyManagerFactory.getKeyManagers(), trustManagers, random);

    X509Certificate x509 = (X509Certificate) entry.getCertificate();

    synchronized (contextCache) {
      contextCache.put(new CertificateKey(x509.getSubjectX500Principal(), x509), sslContext);
    }
  }

  public static void unregisterCertificate(CertificateEntry entry) {
    X509Certificate x509 = (X509Certificate) entry.getCertificate();
    synchronized (contextCache) {
      contextCache.remove(new CertificateKey(x509.getSubjectX500Principal(), x509));
    }
  }

  /**
   * Mirrors a server certificate: its subject, validity, extensions and key type and size, but
   * with a fresh key pair signed by the CA. A null hostname, or one equal to the CN, keeps the
   * subject unchanged and adds no extra alternative name.
   */
  public static SSLContext createContextFromCertificate(X509Certificate template, String hostname) {
    X500Principal subject = template.getSubjectX500Principal();
    String cn = extractCommonName(subject);
    String overriddenHostname = null;
    if (hostname != null) {
      if (!hostname.equals(cn)) {
        subject = new X500Principal(replaceCommonName(hostname, subject));
        overriddenHostname = hostname;
      }
    }

    // RSA yields the modulus bit length as an Integer, e.g. 2048. EC, DSA and DH yield their
    // parameter objects. Other key types leave params null, and the generator then uses its own
    // defaults.
    String algorithm = template.getPublicKey().getAlgorithm();
    PublicKey publicKey = template.getPublicKey();
    Object params = null;
    if (publicKey instanceof RSAPublicKey) {
      params = ((RSAPublicKey) publicKey).getModulus().bitLength();
    } else if (publicKey instanceof ECPublicKey) {
      params = ((ECPublicKey) publicKey).getParams();
    } else if (publicKey instanceof DSAPublicKey) {
      params = ((DSAPublicKey) publicKey).getParams();
    } else if (publicKey instanceof DHPublicKey) {
      params = ((DHPublicKey) publicKey).getParams();
    }
    return createContext(subject, template.getNotBefore(), template.getNotAfter(), template, overriddenHostname, algorithm, params);
  }

  /**
   * Returns the text between the first "CN=" and the next comma of the RFC 2253 name, e.g.
   * "CN=a.example,O=X" gives "a.example". Returns null when there is no "CN=".
   */
  private static String extractCommonName(X500Principal subject) {
    final String subjectName = subject.getName();
    final int cnIndex = subjectName.indexOf("CN=");
    if (cnIndex != -1) {
      final int endIndex = subjectName.indexOf(",", cnIndex);
      if (endIndex != -1) {
        return subjectName.substring(cnIndex + 3, endIndex);
      } else {
        return subjectName.substring(cnIndex + 3);
      }
    }
    return null;
  }

  /**
   * Replaces the same span, e.g. "CN=a,O=X" with "b" gives "CN=b,O=X". A subject with no "CN=" is
   * replaced entirely by buildSubjectName.
   */
  private static String replaceCommonName(final String newName, final X500Principal subject) {
    final String subjectName = subject.getName();
    final String newSubjectName;
    final int cnIndex = subjectName.indexOf("CN=");
    if (cnIndex != -1) {
      final int endIndex = subjectName.indexOf(",", cnIndex);
      if (endIndex != -1) {
        newSubjectName = subjectName.substring(0, cnIndex + 3) + newName + subjectName.substring(endIndex);
      } else {
        newSubjectName = subjectName.substring(0, cnIndex + 3) + newName;
      }
    } else {
      newSubjectName = buildSubjectName(newName);
    }
    return newSubjectName;
  }

  private static SSLContext createContext(X500Principal subject, Date notBefore, Date notAfter, X509Certificate template, String overriddenHostname, String keyAlgorithm, Object algorithmParams) {
    // A serial is consumed even when the context then comes from a cache, so issued serials can
    // skip numbers.
    return createContextWithSerial(subject, BigInteger.valueOf(serialCounter++), notBefore, notAfter, template, overriddenHostname, keyAlgorithm, algorithmParams);
  }

  /**
   * Lookup order is the memory cache, then the on-disk key store (template-based only), then
   * generation. The memory lookup runs even when caching is disabled.
   */
  @SneakyThrows
  private static SSLContext createContextWithSerial(
      X500Principal subject, BigInteger serial, Date notBefore, Date notAfter, X509Certificate template,
      String overriddenHostname,
      String keyAlgorithm, Object algorithmParams) {
    try {
      SSLContext sslContext;
      synchronized (contextCache) {
        sslContext = contextCache.get(new CertificateKey(subject, template));
      }

      if (sslContext != null) {
        return sslContext;
      }

      KeyStore ks = null;
      if (cacheEnabled) {
        ks = loadKeyStore(subject, template);
      }
      if (ks == null) {
        if ((caCertificate == null) || (caPrivateKey == null)) {
          throw new IOException("SSLContextFactory does not have a CA certificate set");
        }

        final KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance(keyAlgorithm);
        if (algorithmParams instanceof AlgorithmParameterSpec) {
          keyPairGenerator.initialize((AlgorithmParameterSpec) algorithmParams);
        } else if (algorithmParams instanceof Integer) {
          keyPairGenerator.initialize((Integer) algorithmParams);
        } else if (algorithmParams instanceof DSAParams) {
          ((DSAKeyPairGenerator) keyPairGenerator).initialize((DSAParams) algorithmParams, null);
        }
        KeyPair keyPair = keyPairGenerator.generateKeyPair();
        X509Certificate sslCert;

        // Only a version 3 template, or no template, produces a v3 certificate with extensions.
        // Any other template version gets a v1 certificate with no extensions.
        final int version = template != null ? template.getVersion() : VERSION_3;
        if (version == VERSION_3) {
          JcaX509v3CertificateBuilder v3CertGen = new JcaX509v3CertificateBuilder(
              caCertificate.getSubjectX500Principal(),
              serial,
              notBefore,
              notAfter,
              subject,
              keyPair.getPublic()
          );
          if (template != null) {
            // copyExtensions skips both key identifiers, so the fresh ones added next are not
            // duplicated.
            copyExtensions(template, v3CertGen, overriddenHostname);
          }

          JcaX509ExtensionUtils extUtils = new JcaX509ExtensionUtils();
          v3CertGen.addExtension(Extension.authorityKeyIdentifier, false, extUtils.createAuthorityKeyIdentifier(caCertificate));
          v3CertGen.addExtension(Extension.subjectKeyIdentifier, false, extUtils.createSubjectKeyIdentifier(keyPair.getPublic()));
          if (template == null) {
            GeneralName generalName = new GeneralName(GeneralName.dNSName, overriddenHostname);
            GeneralNames subjectAltNames = new GeneralNames(generalName);
            v3CertGen.addExtension(Extension.subjectAlternativeName, false, subjectAltNames);
          }

          // The CA key signs with SHA256withRSA whatever the leaf key algorithm is, so the CA
          // private key must be RSA.
          final ContentSigner sigGen = new JcaContentSignerBuilder(SIGNATURE_ALGORITHM).setProvider("BC").build(caPrivateKey);
          sslCert = new JcaX509CertificateConverter().setProvider("BC").getCertificate(v3CertGen.build(sigGen));
        } else {
          JcaX509v1CertificateBuilder v1CertGen = new JcaX509v1CertificateBuilder(
              caCertificate.getSubjectX500Principal(),
              serial,
              notBefore,
              notAfter,
              subject,
              keyPair.getPublic()
          );
          final ContentSigner sigGen = new JcaContentSignerBuilder(SIGNATURE_ALGORITHM).setProvider("BC").build(caPrivateKey);
          sslCert = new JcaX509CertificateConverter().setProvider("BC").getCertificate(v1CertGen.build(sigGen));
        }

        // key entry chain: generated certificate followed by the CA certificate
        Certificate[] chain = new Certificate[2];
        chain[0] = sslCert;
        chain[1] = caCertificate;

        ks = KeyStore.getInstance(KeyStore.getDefaultType());
        ks.load(null, derivedPassword);
        ks.setKeyEntry("mycert", keyPair.getPrivate(), derivedPassword, chain);

        {
          ByteArrayOutputStream bos = new ByteArrayOutputStream();
          ks.store(bos, derivedPassword);
          ks.load(new ByteArrayInputStream(bos.toByteArray()), derivedPassword);
        }

        // saveKeyStore writes only when a template exists.
        if (cacheEnabled) {
          saveKeyStore(subject, template, ks);
        }
      }

      KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
      keyManagerFactory.init(ks, derivedPassword);
      TrustManager[] trustManagers = createTrustManagers();

      sslContext = newSSLContext();
      sslContext.init(keyManagerFactory.getKeyManagers(), trustManagers, random);
      if (cacheEnabled) {
        synchronized (contextCache) {
          contextCache.put(new CertificateKey(subject, template), sslContext);
        }
      }
      return sslContext;
    } catch (IOException ex) {
      throw ex;
    } catch (GeneralSecurityException ex) {
      throw new IOException(ex.toString());
    } catch (OperatorCreationException ex) {
      throw new IOException(ex.toString());
    }
  }

  /**
   * Write failures are logged and swallowed, and the caller still gets its context.
   */
  private static void saveKeyStore(X500Principal subject, X509Certificate template, KeyStore ks) throws KeyStoreException, NoSuchAlgorithmException, CertificateException {
    if (template != null) {
      try {
        File f = getKeyStoreFile(subject, template);
        if (f != null) {
          f.getParentFile().mkdirs();
          try (FileOutputStream fos = new FileOutputStream(f)) {
            ks.store(fos, derivedPassword);
          }
        }
      } catch (IOException ex) {
        logger.log(Level.WARNING, "Failed to store generated SSL certificated: " + ex.getMessage(), ex);
      }
    }
  }

  /**
   * Any read failure, such as a wrong password or a corrupt file, counts as a miss. A new
   * certificate is then generated and the file overwritten.
   */
  private static KeyStore loadKeyStore(X500Principal subject, X509Certificate template) {
    if (template != null) {
      File f = getKeyStoreFile(subject, template);
      if (f != null && f.exists()) {
        try {
          KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
          try (FileInputStream fis = new FileInputStream(f)) {
            ks.load(fis, derivedPassword);
          }
          return ks;
        } catch (IOException | GeneralSecurityException ignored) {
        }
      }
    }
    return null;
  }

  private static File getKeyStoreFile(X500Principal subject, X509Certificate template) {
    // Returns null without a template or cacheDirectory, which disables disk caching. Reads
    // caCertificate, so a CA must be set.
    if (template != null && cacheDirectory != null) {
      // reproducible file name from the subject, the template and CA serial numbers and the template issuer
      StringBuilder fileName = new StringBuilder();
      fileName.append(Strings.sha1(subject.getName()));
      fileName.append("-");
      fileName.append(template.getSerialNumber().toString());
      fileName.append("-");
      fileName.append(caCertificate.getSerialNumber().toString());
      fileName.append("-");
      fileName.append(Strings.sha1(template.getIssuerX500Principal().toString()));
      fileName.append(".keystore");
      return new File(cacheDirectory, fileName.toString());
    }
    return null;
  }

  // Copies the template's critical and non-critical extensions onto the new certificate
  private static void copyExtensions(X509Certificate template, JcaX509v3CertificateBuilder certGen, String overriddenHostname) {
    // Each extension keeps its original critical flag.
    Set<?> extOids = template.getCriticalExtensionOIDs();
    if (extOids != null) {
      for (Object extOid1 : extOids) {
        String extOid = (String) extOid1;
        copyExtension(new ASN1ObjectIdentifier(extOid), template, certGen, true, overriddenHostname);
      }
    }
    extOids = template.getNonCriticalExtensionOIDs();
    if (extOids != null) {
      for (Object extOid1 : extOids) {
        String extOid = (String) extOid1;
        copyExtension(new ASN1ObjectIdentifier(extOid), template, certGen, false, overriddenHostname);
      }
    }
  }

  @SneakyThrows
  private static void copyExtension(ASN1ObjectIdentifier oid, X509Certificate template, JcaX509v3CertificateBuilder certGen, boolean critical, String overriddenHostname) {
    // these extensions are not copied from the template
    if (oid.equals(Extension.authorityInfoAccess)) {
      return;
    }
    if (oid.equals(Extension.certificatePolicies)) {
      return;
    }
    if (oid.equals(Extension.authorityKeyIdentifier)) {
      return;
    }
    if (oid.equals(Extension.subjectKeyIdentifier)) {
      return;
    }
    if (oid.equals(Extension.cRLDistributionPoints)) {
      return;
    }
    // Only when the hostname was overridden: the template's names are kept and the hostname is
    // appended, e.g. [a.example, b.example] becomes [a.example, b.example, c.example].
    if (oid.equals(Extension.subjectAlternativeName) && overriddenHostname != null) {
      // getExtensionValue returns the DER value wrapped in an OCTET STRING, hence the two decoding
      // steps.
      Object extensionValue = ASN1Primitive.fromByteArray(template.getExtensionValue(oid.getId()));
      byte[] octets = ((ASN1OctetString) extensionValue).getOctets();
      ASN1Primitive decoded = ASN1Primitive.fromByteArray(octets);
      ASN1Sequence sequence = ASN1Sequence.getInstance(decoded);

      GeneralNames genNames = GeneralNames.getInstance(sequence);
      GeneralName[] originalNames = genNames.getNames();

      // append our own hostname
      GeneralName newName = new GeneralName(GeneralName.dNSName, overriddenHostname);
      GeneralName[] namez = new GeneralName[originalNames.length + 1];
      System.arraycopy(originalNames, 0, namez, 0, originalNames.length);
      namez[originalNames.length] = newName;

      DERSequence seq = new DERSequence(namez);

      GeneralNames subjectAltNames = GeneralNames.getInstance(seq);
      certGen.addExtension(Extension.subjectAlternativeName, critical, subjectAltNames);
      return;
    }
    // All remaining extensions are copied as encoded in the template.
    certGen.copyAndAddExtension(oid, critical, template);
  }

  public static void main(String[] args) throws IOException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException {
    KeyStore ks = null;
    FileInputStream fis = new FileInputStream("/Applications/Charles.app/Contents/Resources/Java/user.P12");
    ks = KeyStore.getInstance("PKCS12");
    ks.load(fis, "robin".toCharArray());

    KeyStore kk = KeyStore.getInstance(KeyStore.getDefaultType());
    kk.load(null);

    for (Enumeration e = ks.aliases(); e.hasMoreElements(); ) {
      String al = (String) e.nextElement();
      Certificate cert = ks.getCertificate(al);
      Certificate[] chain = ks.getCertificateChain(al);
      Key key = ks.getKey(al, "robin".toCharArray());

      System.out.println(key);

      kk.setCertificateEntry(al, cert);
      kk.setKeyEntry(al, key, "".toCharArray(), chain);
    }
  }

  /**
   * Builds a new, uncached context each call from the key store the source fills for host and
   * port. Without a source, or without a store for that endpoint, the shared default context is
   * returned.
   */
  public static SSLContext getContextForEndpoint(String host, int port) throws IOException {
    if (keyStoreSource == null) {
      return getDefaultContext();
    }
    if (!keyStoreSource.hasKeyStore(host, port)) {
      return getDefaultContext();
    }
    try {
      TrustManager[] trustManagers = createTrustManagers();

      KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
      ks.load(null, derivedPassword);

      KeyStore tempKeyStore = ks;
      keyStoreSource.populateKeyStore(host, port, tempKeyStore, derivedPassword);
      KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
      keyManagerFactory.init(tempKeyStore, derivedPassword);

      SSLContext sslContext = newSSLContext();
      sslContext.init(keyManagerFactory.getKeyManagers(), trustManagers, random);

      return sslContext;
    } catch (GeneralSecurityException ex) {
      throw new IOException(ex.toString());
    }
  }

  /**
   * The default context has an empty key store and is built once, then reused.
   */
  private static SSLContext getDefaultContext() throws IOException {
    if (defaultContext != null) {
      return defaultContext;
    }
    try {
      TrustManager[] trustManagers = createTrustManagers();

      KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
      ks.load(null, derivedPassword);

      KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
      keyManagerFactory.init(ks, derivedPassword);

      SSLContext sslContext = newSSLContext();
      sslContext.init(keyManagerFactory.getKeyManagers(), trustManagers, random);
      defaultContext = sslContext;
      return sslContext;
    } catch (GeneralSecurityException ex) {
      throw new IOException(ex.toString());
    }
  }

  /*
   * Internal use
   */
  private static SSLContext newSSLContext() throws NoSuchAlgorithmException {
    return SSLContext.getInstance(protocol);
  }

  private static TrustManager[] createTrustManagers() {
    TrustManager[] trustAllCerts = new TrustManager[1];
    trustAllCerts[0] = new TrustAllManager();
    return trustAllCerts;
  }

  /**
   * Each X509 trust manager from the platform default store is wrapped so it also accepts
   * caCertificate. Null key managers mean no client certificate is offered.
   */
  public static SSLContext createSystemTrustContext() throws KeyManagementException, KeyStoreException, NoSuchAlgorithmException {
    // system trust managers, each additionally accepting the CA certificate
    TrustManagerFactory systemTrustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
    // The cast selects the init(KeyStore) overload, where null means the platform default trust
    // store.
    systemTrustManagers.init((KeyStore) null);
    final TrustManager[] tms = systemTrustManagers.getTrustManagers();
    for (int i = 0; i < tms.length; i++) {
      if (tms[i] instanceof X509TrustManager) {
        AcceptedIssuersTrustManager trustManager = new AcceptedIssuersTrustManager((X509TrustManager) tms[i]);
        trustManager.addAcceptedIssuer(caCertificate);
        tms[i] = trustManager;
      }
    }

    SSLContext sslContext = newSSLContext();
    sslContext.init(null, tms, null);
    return sslContext;
  }

  public static boolean getCacheEnabled() {
    return cacheEnabled;
  }

  public static void setCacheEnabled(boolean aCacheEnabled) {
    // Affects later calls only. Contexts already in the memory cache are still returned while
    // caching is off.
    cacheEnabled = aCacheEnabled;
  }
}

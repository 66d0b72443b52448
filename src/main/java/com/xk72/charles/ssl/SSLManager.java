package com.xk72.charles.ssl;

import com.renleto.CharlesContext;
import com.renleto.ConfigurationManager;
import com.xk72.certificate.CertificateEntry;
import com.xk72.proxy.ssl.SSLContextFactory;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.Writer;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Owns the root certificate that signs the certificates made for SSL proxying, and the secure
 * store of imported certificates. The root certificate and its key are generated on first use and
 * kept as PEM files in the user directory; a root certificate chosen in the proxy settings from the
 * secure store is used instead while the store is unlocked. Server certificates in the secure store
 * are handed to SSLContextFactory, and client certificates are chosen by ClientCertificateLoader.
 */
public class SSLManager {
	private static final Logger LOGGER = Logger.getLogger("com.xk72.charles.ssl.SSLManager");

	private static final String CERTIFICATE_FILE = "ca-certificate.pem";
	private static final String KEY_FILE = "ca-key.pem";
	private static final String STORE_FILE = "secure-store.p12";
	private static final String CACHE_DIRECTORY = "ssl-cache";
	private static final String SERVER_ALIAS_PREFIX = "server_";
	/**
	 * Ten 365-day years, 315,360,000,000 ms, with no leap days counted.
	 */
	private static final long VALIDITY_MILLIS = 1000L * 60L * 60L * 24L * 365L * 10L;

	private final File directory;
	private final PKCS12CertificateLoader certificateLoader;
	private final SSLCertificateStore certificateStore;
	private final List<CertificateEntry> serverCertificates = new ArrayList<CertificateEntry>();

	private X509Certificate rootCertificate;

	public SSLManager(StorePasswordProvider passwordProvider, PKCS12CertificateLoader certificateLoader) {
		this.directory = new File(ConfigurationManager.getUserDirectory());
		this.certificateLoader = certificateLoader;
		this.certificateStore = new SSLCertificateStore(new File(directory, STORE_FILE), passwordProvider);

		SSLContextFactory.setCacheDirectory(new File(directory, CACHE_DIRECTORY));
		SSLContextFactory.setKeyStoreSource(new ClientCertificateLoader());
		// The root is loaded before any server certificate is registered, so the re-register loop
		// in loadRootCertificate has nothing to do here.
		loadRootCertificate();

		RootCertificateListener rootCertificateListener = new RootCertificateListener(this);
		certificateStore.addStateListener(rootCertificateListener);
		CharlesContext.getInstance().getConfiguration().getProxyConfiguration().addPropertyChangeListener("SSLRootCertificate", rootCertificateListener);

		try {
			// Entries already in the store are registered here. A failure is logged, and the
			// manager starts without them.
			for (CertificateEntry entry : certificateStore.subscribeServerCertificates(new ServerCertificateRegistrar(this))) {
				registerServerCertificate(entry);
			}
		} catch (GeneralSecurityException | IOException e) {
			LOGGER.log(Level.WARNING, "Failed to load server certificates from the secure store", e);
		}
	}

	public SSLCertificateStore getCertificateStore() {
		return certificateStore;
	}

	public PKCS12CertificateLoader getCertificateLoader() {
		return certificateLoader;
	}

	/**
	 * Null if no root could be loaded or created.
	 */
	public synchronized X509Certificate getRootCertificate() {
		return rootCertificate;
	}

	/**
	 * The generated root certificate, PEM encoded.
	 */
	public File getCertificateFile() {
		return new File(directory, CERTIFICATE_FILE);
	}

	/**
	 * The private key of the generated root certificate, PEM encoded.
	 */
	public File getKeyFile() {
		return new File(directory, KEY_FILE);
	}

	/**
	 * Replaces the generated root certificate with a new one.
	 */
	public synchronized void resetCertificate() {
		// With both files gone, the next load generates a new pair. If a chosen root from an
		// unlocked store is used instead, no files are written.
		getCertificateFile().delete();
		getKeyFile().delete();
		loadRootCertificate();
	}

	/**
	 * Sets the root certificate for SSLContextFactory: the one chosen in the proxy settings if the
	 * secure store holds it, otherwise the generated one, which is created if its files are missing
	 * or unreadable. The server certificates are registered again, as the factory forgets them.
	 */
	synchronized void loadRootCertificate() {
		CertificateEntry custom = loadCustomRootCertificate();
		PrivateKey key;
		if (custom != null) {
			rootCertificate = (X509Certificate) custom.getCertificate();
			key = custom.getPrivateKey();
		} else {
			try {
				KeyPairAndCertificate generated = readGeneratedRootCertificate();
				if (generated == null) {
					generated = generateRootCertificate();
				}
				rootCertificate = generated.certificate;
				key = generated.key;
			} catch (GeneralSecurityException | IOException e) {
				LOGGER.log(Level.SEVERE, "Failed to create the root certificate", e);
				// On failure the previous root and authority stay in place, and the server
				// certificates are not registered again.
				return;
			}
		}
		SSLContextFactory.setCertificateAuthority(rootCertificate, key);

		// Runs under this object's lock, the same lock that guards registerServerCertificate and
		// unregisterServerCertificate when they change the list.
		for (CertificateEntry entry : serverCertificates) {
			register(entry);
		}
	}

	private CertificateEntry loadCustomRootCertificate() {
		CertificateConfiguration configuration = CharlesContext.getInstance().getConfiguration().getProxyConfiguration().getSSLRootCertificate();
		// Without a store alias the generated root is used.
		if (configuration == null || configuration.getStoreAlias() == null) {
			return null;
		}
		if (certificateStore.addStateListener(null) != SSLCertificateStore.State.UNLOCKED) {
			LOGGER.warning("The secure store is locked, so the generated root certificate is used instead of " + configuration.getName());
			return null;
		}
		try {
			return certificateStore.getKeyEntry(configuration.getStoreAlias());
		} catch (GeneralSecurityException | IOException e) {
			LOGGER.log(Level.WARNING, "Failed to load the root certificate " + configuration.getName() + " from the secure store", e);
			return null;
		}
	}

	private KeyPairAndCertificate readGeneratedRootCertificate() {
		File certificateFile = getCertificateFile();
		File keyFile = getKeyFile();
		// If either file is missing, both are written anew, replacing the one that was there.
		if (!certificateFile.exists() || !keyFile.exists()) {
			return null;
		}
		try (InputStream certificateInput = new FileInputStream(certificateFile); Reader keyReader = new FileReader(keyFile)) {
			X509Certificate certificate = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(certificateInput);
			Object keyObject = new PEMParser(keyReader).readObject();
			JcaPEMKeyConverter converter = new JcaPEMKeyConverter();
			PrivateKey key;
			// The key file may hold a PEM key pair or a PKCS#8 private key.
			if (keyObject instanceof PEMKeyPair) {
				key = converter.getKeyPair((PEMKeyPair) keyObject).getPrivate();
			} else if (keyObject instanceof PrivateKeyInfo) {
				key = converter.getPrivateKey((PrivateKeyInfo) keyObject);
			} else {
				LOGGER.warning("Unreadable root certificate key in " + keyFile);
				return null;
			}
			return new KeyPairAndCertificate(certificate, key);
		} catch (GeneralSecurityException | IOException e) {
			// Returning null makes the caller generate a new root and overwrite both files.
			LOGGER.log(Level.WARNING, "Failed to read the root certificate, a new one is created", e);
			return null;
		}
	}

	/**
	 * Creates a self-signed certificate authority and saves it and its key.
	 */
	private KeyPairAndCertificate generateRootCertificate() throws GeneralSecurityException, IOException {
		KeyPairGenerator generator = KeyPairGenerator.getInstance(SSLContextFactory.KEY_ALGORITHM);
		generator.initialize((Integer) SSLContextFactory.KEY_SIZE);
		KeyPair keyPair = generator.generateKeyPair();

		long now = System.currentTimeMillis();
		// The build time in the name tells regenerated roots apart.
		X500Name subject = new X500Name("CN=Proxy Root Certificate built " + new SimpleDateFormat("d MMM yyyy HH:mm").format(new Date(now))
				+ ", OU=Proxy, O=Example Labs, C=NZ");
		// 63 random bits, so the serial is never negative and fits in eight bytes.
		BigInteger serial = new BigInteger(63, new SecureRandom());
		// Valid from a day before now, so a client whose clock is up to a day behind still sees it
		// as valid.
		X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(subject, serial,
				new Date(now - 1000L * 60L * 60L * 24L), new Date(now + VALIDITY_MILLIS), subject, keyPair.getPublic());
		JcaX509ExtensionUtils extensionUtils = new JcaX509ExtensionUtils();
		try {
			// The critical CA flag and key usage let this root sign the certificates made for SSL
			// proxying.
			builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
			builder.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign | KeyUsage.digitalSignature));
			builder.addExtension(Extension.subjectKeyIdentifier, false, extensionUtils.createSubjectKeyIdentifier(keyPair.getPublic()));
			X509Certificate certificate = new JcaX509CertificateConverter().setProvider("BC").getCertificate(
					builder.build(new JcaContentSignerBuilder(SSLContextFactory.SIGNATURE_ALGORITHM).setProvider("BC").build(keyPair.getPrivate())));

			// The certificate is written before the key. If writing the key fails, the missing key
			// file makes the next load generate again.
			directory.mkdirs();
			writePem(getCertificateFile(), certificate);
			writePem(getKeyFile(), keyPair.getPrivate());
			return new KeyPairAndCertificate(certificate, keyPair.getPrivate());
		} catch (OperatorCreationException e) {
			// Wrapped so that callers handle a single exception type.
			throw new GeneralSecurityException(e);
		}
	}

	private static void writePem(File file, Object object) throws IOException {
		// Resources close in reverse order, so the PEM writer flushes before the file is closed.
		try (Writer out = new FileWriter(file); JcaPEMWriter writer = new JcaPEMWriter(out)) {
			writer.writeObject(object);
		}
	}

	synchronized void registerServerCertificate(CertificateEntry entry) {
		// Only aliases starting with server_ are kept; others and null are ignored. A repeated
		// alias is added again.
		if (entry.getAlias() == null || !entry.getAlias().startsWith(SERVER_ALIAS_PREFIX)) {
			return;
		}
		serverCertificates.add(entry);
		register(entry);
	}

	synchronized void unregisterServerCertificate(CertificateEntry entry) {
		// Iterates over a copy so entries can be removed. Every entry with the alias goes, and the
		// factory is told even if none was held. Aliases in the list are never null, since
		// registerServerCertificate admits none.
		for (CertificateEntry registered : new ArrayList<CertificateEntry>(serverCertificates)) {
			if (registered.getAlias().equals(entry.getAlias())) {
				serverCertificates.remove(registered);
			}
		}
		SSLContextFactory.unregisterCertificate(entry);
	}

	private static void register(CertificateEntry entry) {
		// A failing entry is logged and doesn't stop the others from being registered.
		try {
			SSLContextFactory.registerCertificate(entry);
		} catch (GeneralSecurityException | IOException e) {
			LOGGER.log(Level.WARNING, "Failed to use server certificate " + entry.getAlias(), e);
		}
	}

	private static class KeyPairAndCertificate {
		final X509Certificate certificate;
		final PrivateKey key;

		KeyPairAndCertificate(X509Certificate certificate, PrivateKey key) {
			this.certificate = certificate;
			this.key = key;
		}
	}
}

/*
 * Supplies client certificates for an outgoing HTTPS connection by matching its host and port
 * against the configured client certificate rules. hasKeyStore reports whether any matching rule
 * carries a certificate. populateKeyStore then copies each such certificate into the caller's key
 * store. It takes the certificate from the secure certificate store when a store alias is set, and
 * otherwise loads it from a file through the SSL manager's certificate loader. Entries go in under
 * numbered aliases so several certificates can share one key store.
 */
package com.xk72.charles.ssl;

import com.renleto.CharlesContext;
import com.xk72.charles.config.ClientSSLCertificatesConfiguration;
import com.xk72.charles.ssl.SSLCertificateStore.State;
import com.xk72.certificate.CertificateEntry;
import com.xk72.net.Location;
import com.xk72.net.LocationMatcher;
import com.xk72.proxy.ssl.KeyStoreSource;
import com.xk72.util.Strings;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.util.Collection;
import java.util.Iterator;

public class ClientCertificateLoader implements KeyStoreSource {
	@Override
	public boolean hasKeyStore(String host, int port) {
		ClientSSLCertificatesConfiguration clientSSLCertificatesConfiguration = CharlesContext.getInstance().getConfiguration().getClientSSLCertificatesConfiguration();
		// Rules are matched against an https location built from the target host and port.
		Collection matchingRules = LocationMatcher.findMatching(new Location("https", host, port), clientSSLCertificatesConfiguration.getCertificates());
		for (Iterator iterator = matchingRules.iterator();iterator.hasNext();) {
			ClientSSLCertificatesConfiguration.ClientSSLCertificate certificate = (ClientSSLCertificatesConfiguration.ClientSSLCertificate) iterator.next();
			// The first matching rule that carries a certificate is enough; rules without one are
			// skipped.
			if (certificate.getCertificate() != null)
				return true;
		}
		return false;
	}

	@Override
	public void populateKeyStore(String host, int port, KeyStore keyStore, char[] password) throws KeyStoreException {
		ClientSSLCertificatesConfiguration clientSSLCertificatesConfiguration = CharlesContext.getInstance().getConfiguration().getClientSSLCertificatesConfiguration();
		Collection matchingRules = LocationMatcher.findMatching(new Location("https", host, port), clientSSLCertificatesConfiguration.getCertificates());
		for (Iterator iterator = matchingRules.iterator();iterator.hasNext();) {
			ClientSSLCertificatesConfiguration.ClientSSLCertificate certificate = (ClientSSLCertificatesConfiguration.ClientSSLCertificate) iterator.next();
			if (certificate.getCertificate() == null)
				continue;

			// The boolean result is not checked, so a rule that fails to load does not stop later
			// rules from adding their certificates.
			loadCertificate(certificate, host, port, keyStore, password);
		}
	}

	private boolean loadCertificate(ClientSSLCertificatesConfiguration.ClientSSLCertificate configuration, String host, int port, KeyStore keyStore, char[] password) throws KeyStoreException {
		final SSLManager sslManager = CharlesContext.getInstance().getSSLManager();

		CertificateConfiguration certificateConfiguration = configuration.getCertificate();
		// A non-blank store alias wins, and the file alias is then never tried, even if the store
		// cannot supply the entry.
		if (!Strings.isBlank(certificateConfiguration.getStoreAlias())) {
			final SSLCertificateStore certificateStore = sslManager.getCertificateStore();
			// A null listener registers nothing, so this call only returns the store's current
			// state.
			State state = certificateStore.addStateListener(null);
			// Only an unlocked store is read; a locked or missing store gives false without asking
			// for anything.
			if (state == State.UNLOCKED) {
				try {
					CertificateEntry loaded = certificateStore.getKeyEntry(certificateConfiguration.getStoreAlias());
					// Null means the alias is absent, is not a key entry, or lacks a key or chain.
					if (loaded == null)
						return false;
					addEntryToStore(keyStore, password, loaded);
					return true;
				}
				catch (GeneralSecurityException | IOException e) {
					CharlesContext.getInstance().error("Certificate Store", "Failed to load custom client certificate from certificate store.", e);
					return false;
				}
			}
			return false;
		}

		File file = CharlesContext.getInstance().getFileStore().fileFor(certificateConfiguration.getFileAlias());
		Collection loadedCertificates = sslManager.getCertificateLoader().loadCertificates(file, certificateConfiguration.getName(), "connect to " + host + ":" + port, true, null);
		// A null result means nothing was loaded for this rule; otherwise every returned entry is
		// added to the key store.
		if (loadedCertificates == null)
			return false;

		for (Iterator iterator = loadedCertificates.iterator();iterator.hasNext();) {
			CertificateEntry loadedCertificate = (CertificateEntry) iterator.next();
			addEntryToStore(keyStore, password, loadedCertificate);
		}
		return true;
	}

	private void addEntryToStore(KeyStore keyStore, char[] password, CertificateEntry loadedCertificate) throws KeyStoreException {
		// find the first unused numeric alias
		int i = 1;
		while (keyStore.containsAlias("" + i)) {
			i++;
		}
		// For example, with aliases "1" and "2" already used, the entry is stored as "3".
		String alias = "" + i;
		keyStore.setCertificateEntry(alias, loadedCertificate.getCertificate());
		// The key is protected with the same password the caller supplied for the key store.
		keyStore.setKeyEntry(alias, loadedCertificate.getKey(), password, loadedCertificate.getCertificateChain());
	}
}

/*
 * Starts three local HTTPS origins and one headless program, then drives requests through the
 * program's HTTP proxy port with a JDK HttpClient that trusts exactly one certificate per call.
 * Which certificate the client has to trust shows whose certificate the proxy presented. Trusting
 * the program's root proves decryption with a generated leaf, and trusting the origin's own
 * certificate proves a tunnel. The recording session is then polled for the matching Transaction.
 * All tests share one program, so state changed in one test, such as client-certificate rules, the
 * secure store and the root certificate, stays in place for the tests that follow.
 */
package com.xk72.proxy.ssl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.TrustManagerFactory;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.renleto.CharlesContext;
import com.renleto.TestProgram;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;
import com.xk72.charles.config.ClientSSLCertificatesConfiguration;
import com.xk72.charles.lib.DefaultLocationMatch;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.Transaction;
import com.xk72.certificate.CertificateEntry;
import com.xk72.charles.ssl.CertificateConfiguration;
import com.xk72.charles.ssl.SSLCertificateStore;
import com.xk72.net.Location;

/**
 * SSL proxying through the headless program: decrypted and recorded for the SSL locations,
 * tunnelled for other hosts, a client certificate offered by location, and the ssl command.
 */
public class SslProxyingTest {

	/**
	 * Shared by every test: it holds the program's data directory, the client.p12 and secure-store
	 * files, the exported certificates and the stdout.txt that the ssl command's test reads.
	 */
	@TempDir
	static Path dir;

	static CharlesContext context;
	static HttpsServer origin;
	static HttpsServer clientAuthOrigin;
	static HttpsServer storedOrigin;
	static KeyPair storedKey;
	static X509Certificate storedCertificate;
	static X509Certificate originCertificate;
	/**
	 * Written by the client-auth origin's handler thread and read by the test thread; set to null
	 * when the client offered no certificate.
	 */
	static final AtomicReference<X509Certificate> offeredClientCertificate = new AtomicReference<>();

	@BeforeAll
	static void start() throws Exception {
		KeyPair originKey = keyPair();
		originCertificate = certificate("CN=origin", originKey, true);
		SSLContext originContext = serverContext(originKey, originCertificate);
		// Port 0 picks a free port; tests read it back from getAddress().getPort().
		origin = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		origin.setHttpsConfigurator(new HttpsConfigurator(originContext));
		origin.createContext("/", exchange -> {
			byte[] request = exchange.getRequestBody().readAllBytes();
			// Echoes the path, query and request body, so a POST of "hello" to /secret?q=1 returns
			// "secret /secret?q=1 hello".
			byte[] body = ("secret " + exchange.getRequestURI() + " " + new String(request, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().add("Content-Type", "text/plain");
			exchange.getResponseHeaders().add("X-Origin", "tls");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		origin.start();

		clientAuthOrigin = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// wantClientAuth, not needClientAuth, so a handshake without a client certificate still
		// succeeds and the handler records null.
		clientAuthOrigin.setHttpsConfigurator(new HttpsConfigurator(originContext) {
			@Override
			public void configure(HttpsParameters params) {
				SSLParameters parameters = getSSLContext().getDefaultSSLParameters();
				parameters.setWantClientAuth(true);
				params.setSSLParameters(parameters);
			}
		});
		clientAuthOrigin.createContext("/", exchange -> {
			try {
				// getPeerCertificates throws SSLPeerUnverifiedException when the client sent no
				// certificate.
				offeredClientCertificate.set((X509Certificate) ((com.sun.net.httpserver.HttpsExchange) exchange).getSSLSession().getPeerCertificates()[0]);
			} catch (SSLPeerUnverifiedException e) {
				offeredClientCertificate.set(null);
			}
			// A length of -1 sends 204 with no body.
			exchange.sendResponseHeaders(204, -1);
			exchange.close();
		});
		clientAuthOrigin.start();

		storedKey = keyPair();
		// A separate key and certificate for localhost, imported into the secure store by one test
		// so that the proxy serves it in place of a generated leaf.
		storedCertificate = certificate("CN=localhost", storedKey, true);
		storedOrigin = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		storedOrigin.setHttpsConfigurator(new HttpsConfigurator(serverContext(storedKey, storedCertificate)));
		storedOrigin.createContext("/", exchange -> {
			exchange.sendResponseHeaders(204, -1);
			exchange.close();
		});
		storedOrigin.start();

		context = TestProgram.startHeadless(dir, configuration -> {
			configuration.getProxyConfiguration().setDecryptSSL(true);
			configuration.getProxyConfiguration().getSSLLocations().addLocationPattern(new DefaultLocationMatch(new Location(null, "localhost")));
			configuration.getProxyConfiguration().getSSLLocations().addLocationPattern(new DefaultLocationMatch(new Location(null, "127.0.0.1")));
			configuration.getProxyConfiguration().getSSLExcludeLocations().addLocationPattern(new DefaultLocationMatch(new Location(null, "127.0.0.1", origin.getAddress().getPort())));
		});
	}

	@AfterAll
	static void stop() {
		origin.stop(0);
		clientAuthOrigin.stop(0);
		storedOrigin.stop(0);
	}

	@Test
	void decryptsAndRecordsHttpsForSslLocations() throws Exception {
		// The client trusts only this root, so the request succeeds only if the proxy presents a
		// leaf signed by it.
		X509Certificate root = context.getSSLManager().getRootCertificate();
		HttpResponse<String> response = client(root).send(HttpRequest.newBuilder(URI.create("https://localhost:" + origin.getAddress().getPort() + "/secret?q=1"))
				.header("X-Test", "decrypted").POST(HttpRequest.BodyPublishers.ofString("hello")).build(), HttpResponse.BodyHandlers.ofString());

		assertEquals(200, response.statusCode());
		assertEquals("secret /secret?q=1 hello", response.body());
		X509Certificate leaf = (X509Certificate) response.sslSession().get().getPeerCertificates()[0];
		assertEquals(root.getSubjectX500Principal(), leaf.getIssuerX500Principal());
		// verify throws if the leaf was not signed with the root's key.
		leaf.verify(root.getPublicKey());

		// Waiting for an end time makes sure the response, and with it its body, has been recorded
		// before the fields are checked.
		Transaction transaction = awaitTransaction(t -> "/secret".equals(t.getPath()) && t.getEndTime() != null);
		assertEquals("https", transaction.getProtocol());
		assertEquals("localhost", transaction.getHost());
		assertEquals("q=1", transaction.getQuery());
		assertEquals("decrypted", transaction.getRequestHeader().getField("X-Test"));
		assertEquals("tls", transaction.getResponseHeader().getField("X-Origin"));
		assertEquals("hello", new String(transaction.getDecodedRequestBody(), StandardCharsets.UTF_8));
		assertEquals("secret /secret?q=1 hello", new String(transaction.getDecodedResponseBody(), StandardCharsets.UTF_8));
	}

	@Test
	void tunnelsHttpsForExcludedLocations() throws Exception {
		// Trusting only the origin's certificate means the handshake succeeds only if the proxy
		// passes the origin's own TLS through unchanged.
		HttpResponse<String> response = client(originCertificate).send(HttpRequest.newBuilder(URI.create("https://127.0.0.1:" + origin.getAddress().getPort() + "/tunnelled")).build(),
				HttpResponse.BodyHandlers.ofString());

		// A GET has an empty body, hence the trailing space in the echo.
		assertEquals("secret /tunnelled ", response.body());
		assertEquals(originCertificate, response.sslSession().get().getPeerCertificates()[0]);
		// A tunnel is recorded as a CONNECT transaction to the target host and port.
		Transaction transaction = awaitTransaction(t -> "127.0.0.1".equals(t.getHost()) && Boolean.TRUE.equals(t.getTunnel()));
		assertEquals("CONNECT", transaction.getMethod());
		assertEquals(origin.getAddress().getPort(), transaction.getPort());
	}

	@Test
	void offersTheClientCertificateChosenByLocation() throws Exception {
		KeyPair clientKey = keyPair();
		X509Certificate clientCertificate = certificate("CN=client", clientKey, false);
		KeyStore p12 = KeyStore.getInstance("PKCS12");
		p12.load(null, null);
		// The same password protects the key entry and the file; the program learns it through the
		// password store below.
		p12.setKeyEntry("client", clientKey.getPrivate(), "p12pass".toCharArray(), new X509Certificate[] { clientCertificate });
		File file = dir.resolve("client.p12").toFile();
		try (FileOutputStream out = new FileOutputStream(file)) {
			p12.store(out, "p12pass".toCharArray());
		}
		String alias = context.getFileStore().importFile(file);
		// The password is registered under the path of the file the store keeps for the alias, not
		// under the path of the file that was imported.
		context.getPasswordStore().setPassword(context.getFileStore().fileFor(alias).getAbsolutePath(), "p12pass".toCharArray());
		ClientSSLCertificatesConfiguration.ClientSSLCertificate rule = new ClientSSLCertificatesConfiguration.ClientSSLCertificate();
		// The rule matches only localhost at the client-auth origin's port, so the other origins
		// are not offered this certificate.
		rule.setLocation(new Location(null, "localhost", clientAuthOrigin.getAddress().getPort()));
		rule.setCertificate(new CertificateConfiguration("client", alias));
		context.getConfiguration().getClientSSLCertificatesConfiguration().getCertificates().add(rule);

		// The client completes a handshake with the proxy's generated leaf; the proxy's own
		// handshake to the origin is where the client certificate is offered.
		HttpResponse<String> response = client(context.getSSLManager().getRootCertificate()).send(
				HttpRequest.newBuilder(URI.create("https://localhost:" + clientAuthOrigin.getAddress().getPort() + "/auth")).build(), HttpResponse.BodyHandlers.ofString());

		assertEquals(204, response.statusCode());
		assertEquals(clientCertificate, offeredClientCertificate.get());
	}

	@Test
	void servesAServerCertificateImportedIntoTheSecureStore() throws Exception {
		// An empty PKCS12 at data/secure-store.p12, together with its password, is set up before
		// unlock is called.
		File storeFile = new File(dir.resolve("data").toFile(), "secure-store.p12");
		KeyStore empty = KeyStore.getInstance("PKCS12");
		empty.load(null, null);
		try (FileOutputStream out = new FileOutputStream(storeFile)) {
			empty.store(out, "storepass".toCharArray());
		}
		context.getPasswordStore().setPassword(storeFile.getAbsolutePath(), "storepass".toCharArray());
		SSLCertificateStore store = context.getSSLManager().getCertificateStore();
		store.unlock();
		CertificateEntry entry = store.addServerCertificate(new CertificateEntry("imported", storedCertificate, storedKey.getPrivate(), new X509Certificate[] { storedCertificate }));
		URI uri = URI.create("https://localhost:" + storedOrigin.getAddress().getPort() + "/stored");

		// The client trusts only the imported certificate. The target is localhost, an SSL
		// location, so the peer certificate is the one the proxy serves, which here is the
		// imported entry.
		HttpResponse<Void> served = client(storedCertificate).send(HttpRequest.newBuilder(uri).build(), HttpResponse.BodyHandlers.discarding());
		assertEquals(storedCertificate, served.sslSession().get().getPeerCertificates()[0]);

		// Once the entry is removed, the proxy goes back to a leaf issued by its root.
		store.removeCertificate(entry);
		HttpResponse<Void> generated = client(context.getSSLManager().getRootCertificate()).send(HttpRequest.newBuilder(uri).build(), HttpResponse.BodyHandlers.discarding());
		assertEquals(context.getSSLManager().getRootCertificate().getSubjectX500Principal(),
				((X509Certificate) generated.sslSession().get().getPeerCertificates()[0]).getIssuerX500Principal());
	}

	@Test
	void issuesFromANewRootCertificateAfterAReset() throws Exception {
		X509Certificate before = context.getSSLManager().getRootCertificate();
		URI uri = URI.create("https://localhost:" + origin.getAddress().getPort() + "/reset");
		// This first request gets a leaf under the old root before the reset.
		client(before).send(HttpRequest.newBuilder(uri).build(), HttpResponse.BodyHandlers.discarding());

		context.getSSLManager().resetCertificate();
		X509Certificate after = context.getSSLManager().getRootCertificate();
		assertNotEquals(before, after);
		assertEquals(after, parse(context.getSSLManager().getCertificateFile()));
		// A leaf for localhost kept from before the reset would fail this check, because it must
		// verify with the new root's key.
		HttpResponse<Void> response = client(after).send(HttpRequest.newBuilder(uri).build(), HttpResponse.BodyHandlers.discarding());
		((X509Certificate) response.sslSession().get().getPeerCertificates()[0]).verify(after.getPublicKey());
	}

	@Test
	void recordsAClientThatRejectsTheCertificate() throws Exception {
		int port = clientAuthOrigin.getAddress().getPort();
		// The client trusts only the origin's certificate, so it rejects the proxy's generated
		// leaf and the handshake fails on the client side.
		assertThrows(SSLHandshakeException.class, () -> client(originCertificate).send(HttpRequest.newBuilder(URI.create("https://localhost:" + port + "/rejected")).build(),
				HttpResponse.BodyHandlers.discarding()));

		Transaction transaction = awaitTransaction(t -> t.getPort() == port && t.getException() != null);
		assertTrue(transaction.getException().getMessage().startsWith("SSL handshake with client failed"), transaction.getException().getMessage());
		// Besides the exception, the recorded transaction is expected to carry notes that mention
		// trust.
		assertTrue(transaction.getNotes().contains("trust"), transaction.getNotes());
	}

	@Test
	void sslCommandExportsTheRootCertificate() throws Exception {
		X509Certificate root = context.getSSLManager().getRootCertificate();
		File pem = dir.resolve("root.pem").toFile();
		File der = dir.resolve("root.cer").toFile();

		// The format follows the extension: .pem gives PEM text and .cer gives the DER bytes that
		// getEncoded returns.
		assertEquals(0, TestProgram.run(dir, "ssl", "export", pem.getAbsolutePath()).exitValue());
		assertEquals(0, TestProgram.run(dir, "ssl", "export", der.getAbsolutePath()).exitValue());

		assertTrue(Files.readString(pem.toPath()).startsWith("-----BEGIN CERTIFICATE-----"));
		assertEquals(root, parse(pem));
		assertArrayEquals(root.getEncoded(), Files.readAllBytes(der.toPath()));

		// "import" is not a supported subcommand, so the run must exit non-zero and print the
		// export usage to stdout.txt.
		Process bad = TestProgram.run(dir, "ssl", "import", pem.getAbsolutePath());
		assertNotEquals(0, bad.exitValue());
		assertTrue(TestProgram.read(dir.resolve("stdout.txt")).contains("ssl export <outfile>"));
	}

	private static X509Certificate parse(File file) throws Exception {
		try (InputStream in = new FileInputStream(file)) {
			// CertificateFactory reads both PEM and DER, so this parses either exported form and
			// the certificate file.
			return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
		}
	}

	/**
	 * The trust store holds only the given certificate. Every request goes through the program's
	 * HTTP port over HTTP/1.1, and for https the client tunnels with CONNECT.
	 */
	private static HttpClient client(X509Certificate trusted) throws Exception {
		KeyStore trust = KeyStore.getInstance("PKCS12");
		trust.load(null, null);
		trust.setCertificateEntry("trusted", trusted);
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(trust);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(null, tmf.getTrustManagers(), null);
		return HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).sslContext(ssl).connectTimeout(Duration.ofSeconds(30))
				.proxy(ProxySelector.of(new InetSocketAddress("127.0.0.1", context.getProxyManager().getHttpPort()))).build();
	}

	/**
	 * Uses the shared program's context.
	 */
	static Transaction awaitTransaction(Predicate<Transaction> predicate) throws InterruptedException {
		return awaitTransaction(context, predicate);
	}

	/** Waits for a transaction in the program's recording session that passes the predicate. */
	public static Transaction awaitTransaction(CharlesContext context, Predicate<Transaction> predicate) throws InterruptedException {
		// Polls every 50 ms for up to 30 seconds and builds a fresh list on each pass, because
		// transactions are added while requests complete. It returns the first match in tree order
		// and throws AssertionError if none appears in time.
		long end = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < end) {
			List<Transaction> all = new ArrayList<>();
			collect(context.getProxyManager().getRecordingSession(), all);
			for (Transaction transaction : all) {
				if (predicate.test(transaction)) {
					return transaction;
				}
			}
			Thread.sleep(50);
		}
		throw new AssertionError("no such transaction recorded");
	}

	/**
	 * Depth-first and pre-order: a transaction is added before any transactions nested under it,
	 * at any depth.
	 */
	private static void collect(ModelNode node, List<Transaction> out) {
		for (ModelNode child : node.getChildren()) {
			if (child instanceof Transaction) {
				out.add((Transaction) child);
			}
			collect(child, out);
		}
	}

	public static KeyPair keyPair() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		return generator.generateKeyPair();
	}

	/** A self-signed certificate; a server one names localhost and 127.0.0.1. */
	public static X509Certificate certificate(String subject, KeyPair key, boolean server) throws Exception {
		long now = System.currentTimeMillis();
		X500Name name = new X500Name(subject);
		// The issuer equals the subject and the private key signs below, so the certificate is
		// self-signed. The serial number is the current time in milliseconds, and validity runs
		// from one day before now to one day after.
		JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now), new Date(now - 86400000L), new Date(now + 86400000L), name, key.getPublic());
		if (server) {
			// The SAN is marked non-critical and covers both ways the tests reach the origins.
			builder.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName[] {
					new GeneralName(GeneralName.dNSName, "localhost"), new GeneralName(GeneralName.iPAddress, "127.0.0.1") }));
		}
		return new JcaX509CertificateConverter().getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(key.getPrivate())));
	}

	static SSLContext serverContext(KeyPair key, X509Certificate certificate) throws Exception {
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		keyStore.load(null, null);
		// The key entry and the factory use the same password; the factory cannot recover the key
		// otherwise.
		keyStore.setKeyEntry("server", key.getPrivate(), "secret".toCharArray(), new X509Certificate[] { certificate });
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, "secret".toCharArray());
		SSLContext context = SSLContext.getInstance("TLS");
		// Trusting any client means a client certificate of any issuer is accepted, so the
		// client-auth origin records whatever the proxy offers.
		context.init(kmf.getKeyManagers(), new javax.net.ssl.TrustManager[] { new TrustAnyClient() }, null);
		return context;
	}

	/** Accepts any client certificate, so the origin sees whatever the proxy offers. */
	static class TrustAnyClient implements javax.net.ssl.X509TrustManager {
		@Override
		public void checkClientTrusted(X509Certificate[] chain, String authType) {
		}

		@Override
		public void checkServerTrusted(X509Certificate[] chain, String authType) {
		}

		@Override
		public X509Certificate[] getAcceptedIssuers() {
			// No accepted issuers are named in the certificate request.
			return new X509Certificate[0];
		}
	}
}

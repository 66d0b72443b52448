/*
 * Starts the headless program once for the whole class, with a registration name and key written
 * into its config and a small HTTP origin server beside it, and every test shares that running
 * context. The tests cover several paths: a request relayed through the proxy port and found in
 * the recording session, the refused key, settings saved and loaded back, profiles, Firefox proxy
 * port files written and removed, and the Windows and macOS integration reporting itself
 * unavailable. A default uncaught-exception handler collects failures from any thread, such as the
 * event thread, so a test can assert that none happened. Settings one test changes stay in the
 * shared configuration, so the tests that read bypass domains set them first.
 */
package com.renleto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.beans.PropertyChangeEvent;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;
import com.xk72.charles.config.CharlesConfiguration;
import com.xk72.charles.config.UserInterfaceConfiguration;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.Transaction;
import com.xk72.charles.mozilla.MozillaProxySettings;
import com.xk72.charles.win32.Win32ProxySettings;
import com.xk72.charles.macos.MacOSManager;
import com.xk72.proxy.ProxyEventStatus;

/**
 * The headless program started once in this JVM (com.renleto.Main through TestProgram), with a
 * registration name and key in its config and a home holding fake Firefox profiles.
 */
class HeadlessStartTest {

	/**
	 * Used as the name of the add-on folder, or of the add-on .xpi file, inside a profile's
	 * extensions directory. A profile with neither, like def.plain in the Firefox test, is
	 * expected to be skipped.
	 */
	private static final String EXTENSION = "{3e9a3920-1b27-11da-8cd6-0800200c9a66}";

	/**
	 * Static, so JUnit makes one temp directory for the whole class; it is passed to
	 * startHeadless, and the Firefox test builds its profiles under it.
	 */
	@TempDir
	static Path dir;

	static CharlesContext context;
	static HttpServer origin;
	/**
	 * Copy-on-write because the handler adds from whichever thread failed while the test thread
	 * reads the list.
	 */
	static final List<Throwable> uncaught = new CopyOnWriteArrayList<>();

	@BeforeAll
	static void start() throws Exception {
		// Installed before the program starts, so failures on threads it creates are captured
		// here.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught.add(e));
		origin = TestProgram.origin("hello from origin");
		// The lambda receives the configuration that startHeadless uses, so the name and key are
		// part of the run's config.
		context = TestProgram.startHeadless(dir, c -> {
			c.getRegistrationConfiguration().setName("Some User");
			c.getRegistrationConfiguration().setKey("not-a-key-0000");
		});
	}

	@AfterAll
	static void stopOrigin() {
		// Only the origin is stopped; the headless program stays up for the rest of the JVM.
		origin.stop(0);
	}

	@Test
	void relaysToOriginAndRecordsIntoTheRecordingSession() throws Exception {
		URL url = new URL("http://127.0.0.1:" + origin.getAddress().getPort() + "/hello?x=1");
		// The explicit HTTP proxy on the program's port makes the request go through the program
		// rather than straight to the origin. The recorded path is expected to be "/hello" even
		// though the URL carries "?x=1".
		HttpURLConnection connection = (HttpURLConnection) url.openConnection(
				new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", context.getProxyManager().getHttpPort())));
		// Reading the response code sends the request and waits for the whole exchange.
		assertEquals(200, connection.getResponseCode());

		assertNotNull(context.getProxyManager().getRecordingSession(), "headless start sets a recording session");
		Transaction recorded = null;
		// Recording is not awaited by the request, so the session tree is polled every 50 ms for
		// up to 30 seconds. Only a COMPLETE transaction for /hello counts; one still in progress
		// is passed over.
		long deadline = System.currentTimeMillis() + 30000;
		while (recorded == null && System.currentTimeMillis() < deadline) {
			// A fresh list on each pass, so earlier scans do not pile up duplicates.
			for (Transaction t : transactions(context.getProxyManager().getRecordingSession(), new ArrayList<>())) {
				if ("/hello".equals(t.getPath()) && t.getStatus() == ProxyEventStatus.COMPLETE) {
					recorded = t;
				}
			}
			Thread.sleep(50);
		}
		assertNotNull(recorded, "the request is recorded");
		// the model's events of the recording reach the event thread without failing there
		SwingUtilities.invokeAndWait(() -> { });
		// An empty list equals List.of(); on failure the message shows every exception the handler
		// collected.
		assertEquals(List.of(), uncaught);
	}

	@Test
	void theConfiguredKeyIsRefusedAndTheRunStaysUnregistered() {
		// Refusing the key does not remove it from the configuration.
		assertEquals("not-a-key-0000", context.getConfiguration().getRegistrationConfiguration().getKey());
		assertFalse(LicenseState.isRegistered());
		assertNull(LicenseState.getRegisteredName());
		// With the same pair, the state above is unregistered and validate gives back a non-null
		// value.
		assertNotNull(LicenseState.validate("Some User", "not-a-key-0000"));
	}

	@Test
	void changedSettingsAreSavedAndComeBackOnTheNextLoadAndProfilesRestoreTheirOwn() throws Exception {
		CharlesConfiguration configuration = context.getConfiguration();
		UserInterfaceConfiguration ui = configuration.getUserInterfaceConfiguration();
		List<PropertyChangeEvent> events = new ArrayList<>();
		// Listens to this one property only, so exactly one event is expected from the single set
		// below.
		ui.addPropertyChangeListener("sequence.maxTransactions", events::add);
		ui.setIntProperty("sequence.maxTransactions", 250);
		assertEquals(1, events.size(), "a view property change is told to its listeners");
		assertEquals(250, events.get(0).getNewValue());

		configuration.getProxyConfiguration().setBypassDomains(new ArrayList<>(List.of("saved.test")));
		configuration.getThrottlingConfiguration().setLatency(321);
		// saveConfig writes the live configuration and loadConfiguration reads it back, so the
		// three assertions check the saved form of each setting.
		context.saveConfig();

		CharlesConfiguration loaded = ConfigurationManager.loadConfiguration();
		assertEquals(List.of("saved.test"), loaded.getProxyConfiguration().getBypassDomains());
		assertEquals(321, loaded.getThrottlingConfiguration().getLatency());
		assertEquals(250, loaded.getUserInterfaceConfiguration().getIntProperty("sequence.maxTransactions", 0));

		// The profile is taken while bypass domains are ["saved.test"]. Changing them to
		// other.test and then restoring must bring back saved.test, so a profile keeps its own
		// settings instead of following the live ones.
		context.createProfile("work profile");
		assertTrue(context.getProfiles().contains("work profile"));
		configuration.getProxyConfiguration().setBypassDomains(new ArrayList<>(List.of("other.test")));
		context.restoreProfile("work profile");
		assertEquals(List.of("saved.test"), context.getConfiguration().getProxyConfiguration().getBypassDomains());
		assertEquals("work profile", context.getCurrentProfile());
	}

	@Test
	void firefoxProfilesWithTheAddOnGetTheProxyPortAndLoseItAgain() throws Exception {
		Path firefox = dir.resolve(".mozilla/firefox");
		Path relative = profile(firefox.resolve("abc.default"), true, false);
		Path absolute = profile(dir.resolve("elsewhere/xyz.work"), false, true);
		Path without = profile(firefox.resolve("def.plain"), false, false);
		// Two entries are relative to the Firefox folder and one is an absolute path outside it,
		// so both ways of resolving a Path= line are tested.
		Files.writeString(firefox.resolve("profiles.ini"), "[Profile0]\nIsRelative=1\nPath=abc.default\n\n[Profile1]\nIsRelative=0\nPath="
				+ absolute + "\n\n[Profile2]\nIsRelative=1\nPath=def.plain\n");
		// Expected joined with commas on the second line of each charles_port file.
		context.getConfiguration().getProxyConfiguration().setBypassDomains(new ArrayList<>(List.of("localhost", "*.local")));

		assertTrue(SystemProxySettings.enableMozillaProxy(true));
		int port = context.getProxyManager().getHttpPort();
		// The file holds the HTTP port, a space, -1, a newline, then the bypass list; with port
		// 8888 it would read "8888 -1\nlocalhost,*.local\n".
		assertEquals(port + " -1\nlocalhost,*.local\n", Files.readString(relative.resolve("charles_port")));
		assertEquals(port + " -1\nlocalhost,*.local\n", Files.readString(absolute.resolve("charles_port")));
		assertFalse(Files.exists(without.resolve("charles_port")), "a profile without the add-on is left alone");
		assertTrue(MozillaProxySettings.isEnabled());

		MozillaProxySettings.disable();
		assertFalse(Files.exists(relative.resolve("charles_port")));
		assertFalse(Files.exists(absolute.resolve("charles_port")));
		// prefs.js still matches what profile() wrote, so enabling and disabling leave it as it
		// was.
		assertEquals("user_pref(\"browser.startup.page\", 1);\n", Files.readString(relative.resolve("prefs.js")));
		assertFalse(MozillaProxySettings.isEnabled());

		// the profile path setting wins over the Firefox folder
		Path chosen = profile(dir.resolve("chosen"), true, false);
		// The finally block resets this to null, so other tests in the shared context go back to
		// the Firefox folder.
		context.getConfiguration().getProxyConfiguration().setFirefoxProfilePath(chosen.toString());
		try {
			SystemProxySettings.enableMozillaProxy(true);
			assertTrue(Files.exists(chosen.resolve("charles_port")));
			assertFalse(Files.exists(relative.resolve("charles_port")));
			MozillaProxySettings.disable();
			assertFalse(Files.exists(chosen.resolve("charles_port")));
		} finally {
			context.getConfiguration().getProxyConfiguration().setFirefoxProfilePath(null);
		}
	}

	@Test
	void windowsAndMacOSIntegrationReportThemselvesUnavailableOnLinuxAndChangeNothing() {
		// Expected on a host that is neither Windows nor macOS; each enable call reports false.
		assertFalse(Win32ProxySettings.isAvailable());
		assertFalse(SystemProxySettings.enableWindowsProxy());
		assertFalse(Win32ProxySettings.isEnabled());
		assertFalse(MacOSManager.isMacOSAvailable());
		assertFalse(SystemProxySettings.enableMacOSProxy());
	}

	/**
	 * Builds a profile with an extensions directory, the add-on as a folder and/or an .xpi as
	 * asked, and a one-line prefs.js that the disable check compares against. It returns the same
	 * path so calls can be assigned directly.
	 */
	private static Path profile(Path profile, boolean addOnFolder, boolean addOnXpi) throws Exception {
		Files.createDirectories(profile.resolve("extensions"));
		if (addOnFolder) {
			Files.createDirectories(profile.resolve("extensions").resolve(EXTENSION));
		}
		if (addOnXpi) {
			Files.writeString(profile.resolve("extensions").resolve(EXTENSION + ".xpi"), "xpi");
		}
		Files.writeString(profile.resolve("prefs.js"), "user_pref(\"browser.startup.page\", 1);\n");
		return profile;
	}

	/**
	 * Depth-first walk that adds every Transaction node and still descends into it. Each child
	 * list is copied first, so the walk does not iterate the live list while the proxy may be
	 * adding to it.
	 */
	private static List<Transaction> transactions(ModelNode node, List<Transaction> into) {
		for (ModelNode child : new ArrayList<>(node.getChildren())) {
			if (child instanceof Transaction) {
				into.add((Transaction) child);
			}
			transactions(child, into);
		}
		return into;
	}
}

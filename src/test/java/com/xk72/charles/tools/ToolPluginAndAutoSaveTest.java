/*
 * Packs a plugin jar into ./plugins of a temporary directory, holding a services file that names
 * Provider and the class bytes of Provider, HeaderTool and HeaderTool's anonymous listener, all
 * copied from the test's own classpath. A config is written with a fixed proxy port and Auto Save
 * set to write HAR files, and Main is started in a separate JVM whose working directory is that
 * temporary directory. One raw request sent through the proxy must come back with the tool's
 * header and the origin's body. After that, a .har file holding the request path must appear in
 * the autosave folder.
 */
package com.xk72.charles.tools;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.ResourceBundle;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.renleto.CharlesContext;
import com.renleto.Main;
import com.renleto.TestProgram;
import com.sun.net.httpserver.HttpServer;
import com.xk72.charles.config.Configuration;
import com.xk72.charles.export.HarExporter;
import com.xk72.charles.tools.lib.CharlesTool;
import com.xk72.charles.tools.lib.ToolListener;
import com.xk72.proxy.ProxyAdapter;
import com.xk72.proxy.ProxyEvent;

/**
 * The program run as a user runs it, in a JVM of its own whose working directory holds a plugin
 * jar in ./plugins, with Auto Save enabled in its config file.
 */
class ToolPluginAndAutoSaveTest {

	/**
	 * A fresh directory for each test; it is the child process's working directory and home, and
	 * it receives the config, the plugin jar, the autosave output and the child's stdout and
	 * stderr.
	 */
	@TempDir
	Path dir;

	/** The plugin's provider, named only by the services file in the jar the test writes. */
	public static class Provider implements CharlesToolProvider {
		@Override
		public List<CharlesTool> getTools() {
			return Arrays.asList(new HeaderTool());
		}
	}

	/** The plugin's tool: once updated it adds a response header to all traffic. */
	public static class HeaderTool implements CharlesTool {
		/**
		 * Switches from false to true on the first update only, so the proxy listener is added
		 * once however often update is called.
		 */
		private boolean active;

		@Override
		public String getName() {
			return "Plugin Header";
		}

		@Override
		public void init() {
		}

		@Override
		public void update() {
			if (!active) {
				active = true;
				CharlesContext.getInstance().getProxyManager().addProxyListener(new ProxyAdapter() {
					@Override
					public void receivedResponseHeader(ProxyEvent event) {
						// The header value comes from getName(), so the response line checked by
						// the test is exactly "X-Plugin-Tool: Plugin Header".
						event.getResponseHeader().addField("X-Plugin-Tool", getName());
					}
				});
			}
		}

		@Override
		public boolean isSupportsActivate() {
			return false;
		}

		@Override
		public boolean isActivatable() {
			return false;
		}

		@Override
		public boolean isActive() {
			return active;
		}

		@Override
		public void activate(boolean activate) {
		}

		@Override
		public void addToolListener(ToolListener listener) {
		}

		@Override
		public void removeToolListener(ToolListener listener) {
		}

		@Override
		public Class<? extends Configuration> getConfigurationClass() {
			return null;
		}
	}

	void writePluginJar() throws IOException {
		Files.createDirectories(dir.resolve("plugins"));
		try (JarOutputStream jar = new JarOutputStream(Files.newOutputStream(dir.resolve("plugins/tool.jar")))) {
			// The service entry is named after the provider interface's fully qualified name and
			// lists one provider class name per line, ending with a newline.
			jar.putNextEntry(new JarEntry("META-INF/services/" + CharlesToolProvider.class.getName()));
			jar.write((Provider.class.getName() + "\n").getBytes(StandardCharsets.UTF_8));
			// By Java's naming rule, the first anonymous class inside HeaderTool (the ProxyAdapter
			// in update) is HeaderTool$1.
			for (String c : new String[] { Provider.class.getName(), HeaderTool.class.getName(), HeaderTool.class.getName() + "$1" }) {
				// A class name becomes a resource path:
				// com.xk72.charles.tools.ToolPluginAndAutoSaveTest$Provider turns into
				// com/xk72/charles/tools/ToolPluginAndAutoSaveTest$Provider.class.
				String name = c.replace('.', '/') + ".class";
				jar.putNextEntry(new JarEntry(name));
				// If a class resource is not found, getResourceAsStream returns null and this line
				// throws, which fails the test.
				jar.write(getClass().getClassLoader().getResourceAsStream(name).readAllBytes());
			}
		}
	}

	@Test
	void pluginToolActsOnTrafficAndAutoSaveWritesTheSession() throws Exception {
		writePluginJar();
		Files.createDirectories(dir.resolve("autosave"));
		int proxyPort = TestProgram.freePort();
		File config = TestProgram.writeConfig(dir, configuration -> {
			// Dynamic port selection is turned off so that the proxy listens on proxyPort, the
			// port the test connects to.
			configuration.getProxyConfiguration().setDynamicHTTPPort(false);
			configuration.getProxyConfiguration().setPort(proxyPort);
			AutoSaveTool.AutoSaveConfiguration autoSave = new AutoSaveTool.AutoSaveConfiguration();
			autoSave.setEnableOnStartup(true);
			autoSave.setSavePath(dir.resolve("autosave").toString());
			// A period of 1 keeps the wait for the first save short.
			autoSave.setSavePeriod(1);
			autoSave.setStartOnMultiple(true);
			autoSave.setExporter(HarExporter.class.getName());
			configuration.getToolConfiguration().createConfig(
					ResourceBundle.getBundle("com.xk72.charles.strings").getString("tools.AutoSave.name"), autoSave);
		});
		HttpServer origin = TestProgram.origin("from the origin");
		Process process = start(config);
		try {
			// The startup budget is 60 seconds; each IOException, such as a refused connection
			// before the proxy listens, leads to a 200 ms sleep and another try, and if the child
			// exits or the time runs out the failure message shows its stderr.
			long end = System.currentTimeMillis() + 60000;
			String response = null;
			while (response == null) {
				assertTrue(process.isAlive() && System.currentTimeMillis() < end, "the program did not start: " + Files.readString(dir.resolve("stderr.txt")));
				try {
					response = get(proxyPort, "http://127.0.0.1:" + origin.getAddress().getPort() + "/autosaved");
				} catch (IOException e) {
					Thread.sleep(200);
				}
			}
			// The raw response includes the status line and headers, so the header is matched
			// verbatim; with Connection: close the body is the last thing read.
			assertTrue(response.contains("X-Plugin-Tool: Plugin Header"), response);
			assertTrue(response.endsWith("from the origin"), response);

			// The save budget is 120 seconds; a .har file written before the request was recorded
			// does not count, so the file must also contain "/autosaved".
			end = System.currentTimeMillis() + 120000;
			while (true) {
				try (Stream<Path> files = Files.list(dir.resolve("autosave"))) {
					// Only the first .har file in listing order is checked on each pass.
					Path har = files.filter(p -> p.toString().endsWith(".har")).findFirst().orElse(null);
					if (har != null && Files.readString(har).contains("/autosaved")) {
						break;
					}
				}
				assertTrue(System.currentTimeMillis() < end, "no auto-saved session");
				Thread.sleep(200);
			}
		} finally {
			// Waiting for exit after destroy ensures the child no longer uses the temporary
			// directory when it is removed.
			process.destroy();
			process.waitFor();
			origin.stop(0);
		}
	}

	/**
	 * Starts the child with the same JDK and classpath as the test; its data directory and
	 * user.home point into the temporary directory, and its output goes to files that the failure
	 * message reads.
	 */
	Process start(File config) throws IOException {
		List<String> command = new ArrayList<>();
		command.add(Path.of(System.getProperty("java.home"), "bin", "java").toString());
		command.add("-Djava.awt.headless=true");
		command.add("-Dcharles.data=" + dir.resolve("data").toAbsolutePath());
		command.add("-Duser.home=" + dir.toAbsolutePath());
		command.add("--add-opens");
		command.add("java.base/sun.security.ssl=ALL-UNNAMED");
		command.add("-cp");
		command.add(System.getProperty("java.class.path"));
		command.add(Main.class.getName());
		command.addAll(Arrays.asList("--headless", "--config", config.getAbsolutePath()));
		return new ProcessBuilder(command).directory(dir.toFile()).redirectOutput(dir.resolve("stdout.txt").toFile())
				.redirectError(dir.resolve("stderr.txt").toFile()).start();
	}

	static String get(int proxyPort, String url) throws IOException {
		try (Socket socket = new Socket("127.0.0.1", proxyPort)) {
			socket.setSoTimeout(30000);
			OutputStream out = socket.getOutputStream();
			out.write(("GET " + url + " HTTP/1.1\r\nHost: " + url.substring(7).replaceFirst("/.*", "") + "\r\nConnection: close\r\n\r\n")
					.getBytes(StandardCharsets.ISO_8859_1));
			out.flush();
			return new String(socket.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}

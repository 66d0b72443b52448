package com.renleto;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpServer;
import com.xk72.charles.config.CharlesConfiguration;
import com.xk72.util.XmlUtils;

/**
 * Starts the program as a user does, for tests: a config file in a temporary directory, then
 * com.renleto.Main. Each test class runs in a JVM of its own (surefire reuseForks=false), so a
 * class may start the program once.
 */
public final class TestProgram {

	private TestProgram() {
	}

	/**
	 * Writes a config file into dir (defaults, a dynamic HTTP port, then the caller's changes) and
	 * points the data directory and home at dir. Returns the config file.
	 */
	public static File writeConfig(Path dir, Consumer<CharlesConfiguration> settings) throws IOException {
		File data = dir.resolve("data").toFile();
		data.mkdirs();
		// Set before the configuration is built, so it and the program started later both use dir
		// as data folder and home. Both stay set for the rest of the JVM.
		System.setProperty("charles.data", data.getAbsolutePath());
		System.setProperty("user.home", dir.toAbsolutePath().toString());
		CharlesConfiguration configuration = new CharlesConfiguration();
		// Defaults are filled before the caller's changes, which may override them.
		configuration.init();
		// A dynamic port avoids clashes between runs. Tests read the actual port from the proxy
		// manager.
		configuration.getProxyConfiguration().setDynamicHTTPPort(true);
		if (settings != null) {
			settings.accept(configuration);
		}
		File file = dir.resolve("charles.config").toFile();
		XmlUtils.writeToFile(file, configuration);
		return file;
	}

	/**
	 * Starts the headless program in this JVM with the given config and extra arguments; returns
	 * its context once it has started (after the unregistered start-up wait).
	 */
	public static CharlesContext startHeadless(Path dir, Consumer<CharlesConfiguration> settings, String... args) throws IOException {
		File config = writeConfig(dir, settings);
		List<String> all = new ArrayList<>(Arrays.asList("--headless", "--config", config.getAbsolutePath()));
		all.addAll(Arrays.asList(args));
		// Runs in this JVM, so CharlesContext.getInstance() below is the instance this start made.
		Main.main(all.toArray(new String[0]));
		return CharlesContext.getInstance();
	}

	/**
	 * Runs the program in a new JVM with this test run's classpath, as a user runs it from the
	 * command line; returns the process after it has ended (or been stopped after the timeout).
	 */
	public static Process run(Path dir, String... args) throws IOException, InterruptedException {
		List<String> command = new ArrayList<>();
		command.add(Path.of(System.getProperty("java.home"), "bin", "java").toString());
		// The child gets the same data folder and home as writeConfig sets, passed as flags
		// because system properties do not reach a new process.
		command.add("-Djava.awt.headless=true");
		command.add("-Dcharles.data=" + dir.resolve("data").toAbsolutePath());
		command.add("-Duser.home=" + dir.toAbsolutePath());
		// Opens the JDK's internal SSL package to classpath code, which needs reflective access to
		// it.
		command.add("--add-opens");
		command.add("java.base/sun.security.ssl=ALL-UNNAMED");
		command.add("-cp");
		command.add(System.getProperty("java.class.path"));
		command.add(Main.class.getName());
		command.addAll(Arrays.asList(args));
		// Output goes to files in dir, so a full pipe never blocks the child and tests can read
		// the output afterwards.
		Process process = new ProcessBuilder(command).directory(dir.toFile())
				.redirectOutput(dir.resolve("stdout.txt").toFile()).redirectError(dir.resolve("stderr.txt").toFile()).start();
		// A child still running after 120 s is killed and waited for, so the returned process has
		// always ended.
		if (!process.waitFor(120, TimeUnit.SECONDS)) {
			process.destroyForcibly().waitFor();
		}
		return process;
	}

	public static String read(Path file) throws IOException {
		return Files.readString(file, StandardCharsets.UTF_8);
	}

	public static int freePort() throws IOException {
		// The port is free only when the socket closes, and another process may take it before it
		// is used.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/**
	 * A small origin on 127.0.0.1 that answers every path with the given body (text/plain), and
	 * echoes the request's method and X-Test header back in response headers.
	 */
	public static HttpServer origin(String body) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// Drains the request body before replying.
			try (InputStream in = exchange.getRequestBody()) {
				in.readAllBytes();
			}
			byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().add("Content-Type", "text/plain");
			exchange.getResponseHeaders().add("X-Method", exchange.getRequestMethod());
			String test = exchange.getRequestHeaders().getFirst("X-Test");
			if (test != null) {
				exchange.getResponseHeaders().add("X-Test", test);
			}
			exchange.sendResponseHeaders(200, bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		server.start();
		return server;
	}

	/** Sends a GET on the socket and reads one response, its body by Content-Length. */
	public static String httpGet(Socket socket, String target, String host) throws IOException {
		// A 30 s read timeout makes a missing reply fail instead of hanging.
		socket.setSoTimeout(30000);
		socket.getOutputStream().write(("GET " + target + " HTTP/1.1\r\nHost: " + host + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
		InputStream in = socket.getInputStream();
		String head = readHead(in);
		// Case-insensitive, per line. Without Content-Length only the head is returned.
		Matcher length = Pattern.compile("(?im)^content-length:\\s*(\\d+)").matcher(head);
		// ISO-8859-1 maps each byte to one char, so the body bytes come back unchanged.
		return head + (length.find() ? new String(in.readNBytes(Integer.parseInt(length.group(1))), StandardCharsets.ISO_8859_1) : "");
	}

	public static String readHead(InputStream in) throws IOException {
		StringBuilder head = new StringBuilder();
		// Reads byte by byte so nothing past the blank line is consumed, leaving the body in the
		// stream for readNBytes.
		while (head.indexOf("\r\n\r\n") < 0) {
			int b = in.read();
			if (b == -1) {
				throw new EOFException(head.toString());
			}
			head.append((char) b);
		}
		return head.toString();
	}
}

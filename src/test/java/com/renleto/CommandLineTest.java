/*
 * Runs the program's main class in a child JVM whose working directory, home, data directory and
 * output files all sit in the temporary directory, then checks its exit status and what it leaves
 * behind. The first two cases read exitValue straight after TestProgram.run, which throws unless
 * the process has ended; the headless case starts the process itself and drives it through to its
 * exit.
 */
package com.renleto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The program run in a new JVM as a user runs it from the command line.
 */
class CommandLineTest {

	/**
	 * A new directory for each test; start points user.home and the data directory into it, so the
	 * browser profile and the saved settings the child writes land here.
	 */
	@TempDir
	Path dir;

	@Test
	void versionPrintsTheVersionFromInitProperties() throws Exception {
		Properties init = new Properties();
		// The child is given the same classpath, so the expected version is read from the same
		// resource file.
		try (InputStream in = getClass().getClassLoader().getResourceAsStream("com/xk72/charles/init.properties")) {
			init.load(in);
		}
		Process process = TestProgram.run(dir, "--version");
		assertEquals(0, process.exitValue());
		assertEquals(init.getProperty("charlesVersion"), TestProgram.read(dir.resolve("stdout.txt")).trim());
	}

	@Test
	void anUnknownOptionExitsWithStatusOne() throws Exception {
		Process process = TestProgram.run(dir, "--no-such-option");
		assertEquals(1, process.exitValue());
		assertTrue(TestProgram.read(dir.resolve("stderr.txt")).contains("Unsupported command line argument: -no-such-option"));
	}

	@Test
	void headlessStartPointsFirefoxAtTheProxyAndTheSignalExitUndoesItAndSavesTheSettings() throws Exception {
		Path profile = dir.resolve(".mozilla/firefox/abc.default");
		Files.createDirectories(profile.resolve("extensions/{3e9a3920-1b27-11da-8cd6-0800200c9a66}"));
		Files.writeString(dir.resolve(".mozilla/firefox/profiles.ini"), "[Profile0]\nIsRelative=1\nPath=abc.default\n");
		File config = TestProgram.writeConfig(dir, c -> c.getProxyConfiguration().getMozillaFirefoxConfiguration().setEnableAtStartup(true));
		Path portFile = profile.resolve("charles_port");
		Path savedProfile = dir.resolve("data/profiles/default.cfg.xml");
		assertFalse(Files.exists(savedProfile));

		// a file named on the command line is opened after the start; one that fails is reported
		Process process = start("--headless", "--config", config.getAbsolutePath(), "not-there.chls");
		try {
			long deadline = System.currentTimeMillis() + 90000;
			// Polls for up to 90 s for the report about the missing file, which is opened only
			// after startup, so by then the proxy is running; a process that dies also ends the
			// wait.
			while (!TestProgram.read(dir.resolve("stderr.txt")).contains("FileNotFoundException: not-there.chls")
					&& process.isAlive() && System.currentTimeMillis() < deadline) {
				Thread.sleep(100);
			}
			assertTrue(process.isAlive());
			String written = Files.exists(portFile) ? Files.readString(portFile) : "";
			// Expects digits, a space, -1 and two newlines; the port is the text before the first
			// space.
			assertTrue(written.matches("\\d+ -1\n\n"), "the start writes the proxy port into the Firefox profile: " + written);
			int port = Integer.parseInt(written.split(" ")[0]);
			try (Socket socket = new Socket("127.0.0.1", port)) {
				assertTrue(socket.isConnected(), "the written port is the proxy's");
			}

			// destroy asks the process to end normally, so its shutdown handling runs; exit status
			// 0 and the files checked after the finally show that it did.
			process.destroy();
			assertTrue(process.waitFor(60, TimeUnit.SECONDS));
		} finally {
			process.destroyForcibly();
		}
		assertEquals(0, process.exitValue());
		assertFalse(Files.exists(portFile), "the exit takes the port out of the Firefox profile");
		assertTrue(Files.exists(savedProfile), "the exit saves the settings");
	}

	private Process start(String... args) throws Exception {
		List<String> command = new ArrayList<>();
		command.add(Path.of(System.getProperty("java.home"), "bin", "java").toString());
		command.add("-Dcharles.data=" + dir.resolve("data").toAbsolutePath());
		command.add("-Duser.home=" + dir.toAbsolutePath());
		command.add("--add-opens");
		command.add("java.base/sun.security.ssl=ALL-UNNAMED");
		command.add("-cp");
		command.add(System.getProperty("java.class.path"));
		command.add(Main.class.getName());
		command.addAll(List.of(args));
		return new ProcessBuilder(command).directory(dir.toFile())
				.redirectOutput(dir.resolve("stdout.txt").toFile()).redirectError(dir.resolve("stderr.txt").toFile()).start();
	}
}

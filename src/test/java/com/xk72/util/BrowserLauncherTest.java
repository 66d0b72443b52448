package com.xk72.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Without a desktop (headless), a URL is handed to the desktop's open command: on Linux xdg-open,
 * here a stand-in script on the PATH that writes down what it was given.
 */
class BrowserLauncherTest {

	@Test
	void withoutADesktopTheUrlGoesToXdgOpen(@TempDir Path dir) throws Exception {
		Assumptions.assumeTrue(System.getProperty("os.name").toLowerCase().startsWith("linux"));
		Path script = dir.resolve("xdg-open");
		// The script writes opened.tmp and then renames it, so opened.txt only appears once
		// complete and the poll below never reads half a URL.
		Files.writeString(script, "#!/bin/sh\nprintf '%s' \"$1\" > \"" + dir.resolve("opened.tmp") + "\"\nmv \"" + dir.resolve("opened.tmp") + "\" \"" + dir.resolve("opened.txt") + "\"\n");
		script.toFile().setExecutable(true);
		String url = "http://127.0.0.1:9/gist/1001?a=b&c=d";
		// A child JVM, because headless mode and PATH are fixed when a JVM starts.
		ProcessBuilder builder = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-Djava.awt.headless=true", "-cp", System.getProperty("java.class.path"), Open.class.getName(), url);
		builder.environment().put("PATH", dir + ":" + System.getenv("PATH"));
		Process process = builder.inheritIO().start();
		assertEquals(true, process.waitFor(60, TimeUnit.SECONDS));
		Path opened = dir.resolve("opened.txt");
		long end = System.currentTimeMillis() + 60_000;
		while (!Files.exists(opened) && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
		assertEquals(url, Files.readString(opened, StandardCharsets.UTF_8));
	}

	/** The launcher in a JVM of its own, so the PATH can name the stand-in command. */
	public static final class Open {
		public static void main(String[] args) {
			BrowserLauncher.open(args[0]);
		}
	}
}

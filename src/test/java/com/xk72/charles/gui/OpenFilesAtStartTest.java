/*
 * Starts the application through Main.main with a config file and two file arguments: a .chls path
 * that does not exist, followed by a one-entry HAR file written to a temporary directory. The test
 * polls on the event thread for up to 60 seconds until the selected frame is a SessionFrame for
 * the HAR file. It then collects that session's transactions and checks that they are the single
 * HAR entry, which shows the unreadable first file did not stop the second from opening.
 */
package com.xk72.charles.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;

import com.renleto.TestProgram;
import com.xk72.charles.gui.lib.ContentFrame;
import com.xk72.charles.gui.session.SessionFrame;
import com.xk72.charles.model.Transaction;
import com.xk72.charles.model.TransactionCollector;

/**
 * Files named on the command line are opened at start, each in a session window of the
 * main window; one that can't be read does not stop the others.
 */
class OpenFilesAtStartTest {

	@Test
	void filesOnTheCommandLineOpenInSessionWindows() throws Exception {
		// Without a display the test is skipped rather than failed.
		Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (xvfb-run)");
		Path dir = Files.createTempDirectory("openfiles");
		File har = dir.resolve("opened.har").toFile();
		// Minimal HAR log holding one GET entry; its URL is only data for the session, and nothing
		// is fetched from it.
		Files.writeString(har.toPath(), "{\"log\":{\"version\":\"1.2\",\"entries\":["
				+ "{\"startedDateTime\":\"2024-05-01T10:00:00.000Z\",\"time\":5,\"request\":{\"method\":\"GET\",\"url\":\"http://127.0.0.1:8080/one\","
				+ "\"httpVersion\":\"HTTP/1.1\",\"headers\":[]},\"response\":{\"status\":200,\"statusText\":\"OK\",\"httpVersion\":\"HTTP/1.1\","
				+ "\"headers\":[],\"content\":{\"text\":\"1\"}},\"timings\":{}}]}}", StandardCharsets.UTF_8);
		// Update checks are switched off so start-up runs none.
		File config = TestProgram.writeConfig(dir, c -> c.getStartupConfiguration().setCheckUpdates(false));

		// The missing file comes before the HAR, so the HAR opening afterwards shows that a failed
		// read does not end the list.
		Main.main(new String[] { "--config", config.getAbsolutePath(), dir.resolve("missing.chls").toString(), har.getPath() });

		long deadline = System.currentTimeMillis() + 60_000;
		SessionFrame opened = null;
		while (opened == null && System.currentTimeMillis() < deadline) {
			AtomicReference<ContentFrame> selected = new AtomicReference<>();
			// The frame is read on the event thread; getInstance is null until the main window
			// exists, and the reference then stays empty.
			SwingUtilities.invokeAndWait(() -> {
				if (CharlesFrame.getInstance() != null) {
					selected.set(CharlesFrame.getInstance().getSelectedFrame());
				}
			});
			// Polling continues every 100 ms while some other frame is selected or the HAR file
			// has not opened yet.
			if (selected.get() instanceof SessionFrame && har.equals(selected.get().getFile())) {
				opened = (SessionFrame) selected.get();
			} else {
				Thread.sleep(100);
			}
		}
		// Comparing with null on timeout gives a failure that names the HAR file, instead of a
		// NullPointerException further down.
		assertEquals(har, opened == null ? null : opened.getFile());

		// The collector walks the opened session and gathers its Transaction nodes in a list.
		TransactionCollector collector = new TransactionCollector();
		collector.collect(opened.getSession());
		List<Transaction> transactions = collector.getTransactions();
		assertEquals(1, transactions.size());
		assertEquals("http://127.0.0.1:8080/one", transactions.get(0).toURL().toString());
	}
}

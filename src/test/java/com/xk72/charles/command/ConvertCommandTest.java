/*
 * Builds a two-entry HAR once for the class, then runs the convert command in a separate JVM for
 * each output format and reads each result back through the file manager. The config, the HAR and
 * all outputs share one temporary directory. Each run rewrites stdout.txt and stderr.txt there, so
 * a check reads the output of the run just before it. The failure cases check the exit code, the
 * message and that no output file is left behind.
 */
package com.xk72.charles.command;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import com.renleto.BaseFileManager;
import com.renleto.TestProgram;
import com.xk72.charles.model.Session;
import com.xk72.charles.model.Transaction;
import com.xk72.charles.model.TransactionCollector;
import com.xk72.proxy.ProxyEventStatus;

/**
 * "convert <in> <out>" run as a user runs it (com.renleto.Main in a new JVM) turns a HAR into
 * each writable format, and each result opens again in the program's file manager with URL,
 * status, headers and bodies intact.
 */
class ConvertCommandTest {

	/**
	 * Shared by every test in the class; writeHar sets them once, before any test runs.
	 */
	private static Path dir;
	private static File config;
	private static File har;

	/**
	 * Mixes a two-byte and a three-byte UTF-8 character with a CRLF, so a format that drops
	 * non-ASCII bytes or line endings fails the body comparison.
	 */
	private static final String TEXT = "h\u00e9llo\r\n\u2713";
	/**
	 * Holds all 256 byte values, filled by the static block, so the base64 response body checks
	 * that every byte survives the round trip.
	 */
	private static final byte[] BINARY = new byte[256];

	static {
		for (int i = 0; i < BINARY.length; i++) {
			BINARY[i] = (byte) i;
		}
	}

	@BeforeAll
	static void writeHar() throws Exception {
		dir = Files.createTempDirectory("convert");
		config = TestProgram.writeConfig(dir, null);
		har = dir.resolve("in.har").toFile();
		// Only the CRLF in TEXT needs JSON escaping; the accented and check-mark characters go in
		// raw and are written as UTF-8 below. The second entry carries a small JSON request body
		// and the base64 of BINARY as its response.
		String json = "{\"log\":{\"version\":\"1.2\",\"creator\":{\"name\":\"test\",\"version\":\"1\"},\"entries\":["
				+ "{\"startedDateTime\":\"2024-05-01T10:00:00.000Z\",\"time\":50,"
				+ "\"request\":{\"method\":\"GET\",\"url\":\"http://127.0.0.1:8080/a/b?x=1\",\"httpVersion\":\"HTTP/1.1\","
				+ "\"headers\":[{\"name\":\"Host\",\"value\":\"127.0.0.1:8080\"},{\"name\":\"X-Test\",\"value\":\"one\"}],"
				+ "\"queryString\":[{\"name\":\"x\",\"value\":\"1\"}],\"headersSize\":-1,\"bodySize\":0},"
				+ "\"response\":{\"status\":200,\"statusText\":\"OK\",\"httpVersion\":\"HTTP/1.1\","
				+ "\"headers\":[{\"name\":\"Content-Type\",\"value\":\"text/plain; charset=utf-8\"}],"
				+ "\"content\":{\"size\":10,\"mimeType\":\"text/plain\",\"text\":\"" + TEXT.replace("\r\n", "\\r\\n") + "\"},\"redirectURL\":\"\",\"headersSize\":-1,\"bodySize\":10},"
				+ "\"cache\":{},\"timings\":{\"send\":1,\"wait\":40,\"receive\":9}},"
				+ "{\"startedDateTime\":\"2024-05-01T10:00:01.000Z\",\"time\":30,"
				+ "\"request\":{\"method\":\"POST\",\"url\":\"http://127.0.0.1:9090/post\",\"httpVersion\":\"HTTP/1.1\","
				+ "\"headers\":[{\"name\":\"Host\",\"value\":\"127.0.0.1:9090\"},{\"name\":\"X-Test\",\"value\":\"two\"},{\"name\":\"Content-Type\",\"value\":\"application/json\"}],"
				+ "\"queryString\":[],\"postData\":{\"mimeType\":\"application/json\",\"text\":\"{\\\"k\\\":\\\"\u00e9\\\"}\"},\"headersSize\":-1,\"bodySize\":10},"
				+ "\"response\":{\"status\":201,\"statusText\":\"Created\",\"httpVersion\":\"HTTP/1.1\","
				+ "\"headers\":[{\"name\":\"Content-Type\",\"value\":\"application/octet-stream\"}],"
				+ "\"content\":{\"size\":256,\"mimeType\":\"application/octet-stream\",\"encoding\":\"base64\",\"text\":\""
				+ Base64.getEncoder().encodeToString(BINARY) + "\"},\"redirectURL\":\"\",\"headersSize\":-1,\"bodySize\":256},"
				+ "\"cache\":{},\"timings\":{\"send\":1,\"wait\":20,\"receive\":9}}"
				+ "]}}";
		Files.writeString(har.toPath(), json, StandardCharsets.UTF_8);
	}

	private static Process convert(String in, String out) throws Exception {
		// TestProgram.run waits up to 120 seconds and then stops the process, so a hung conversion
		// ends this test instead of blocking it.
		return TestProgram.run(dir, "--config", config.getAbsolutePath(), "convert", in, out);
	}

	private static List<Transaction> transactions(Session session) {
		TransactionCollector collector = new TransactionCollector();
		collector.collect(session);
		List<Transaction> list = collector.getTransactions();
		// Sorting by start time puts the GET entry at index 0, whatever order a format stores its
		// transactions in.
		list.sort((a, b) -> a.getStartTime().compareTo(b.getStartTime()));
		return list;
	}

	@ParameterizedTest
	@ValueSource(strings = { "chls", "chlsx", "chlsj", "har", "trace" })
	void convertedFileOpensAgainIntact(String extension) throws Exception {
		File out = dir.resolve("out." + extension).toFile();
		// Each extension writes its own file, so the parameterized runs don't overwrite one
		// another's output.
		Process process = convert(har.getPath(), out.getPath());
		// The run's stderr becomes the failure message, so a converter exception shows up in the
		// test report.
		assertEquals(0, process.exitValue(), TestProgram.read(dir.resolve("stderr.txt")));

		List<Transaction> read = transactions(new BaseFileManager().loadSession(out));
		assertEquals(2, read.size());

		Transaction get = read.get(0);
		assertEquals("http://127.0.0.1:8080/a/b?x=1", get.toURL().toString());
		assertEquals("GET", get.getMethod());
		assertEquals(ProxyEventStatus.COMPLETE, get.getStatus());
		assertEquals(200, get.getResponseStatus());
		assertEquals("one", get.getRequestHeader().getField("X-Test"));
		assertEquals("text/plain; charset=utf-8", get.getResponseHeader().getField("Content-Type"));
		assertArrayEquals(TEXT.getBytes(StandardCharsets.UTF_8), get.getDecodedResponseBody());
		// These are the epoch milliseconds of the first entry's startedDateTime, so the start time
		// must survive each format to the millisecond.
		assertEquals(new Date(1714557600000L), get.getStartTime());
		// Durations come from each entry's time field: 50 ms here and 30 ms for the POST.
		assertEquals(50, get.getDuration());

		Transaction post = read.get(1);
		assertEquals("http://127.0.0.1:9090/post", post.toURL().toString());
		assertEquals("POST", post.getMethod());
		assertEquals(201, post.getResponseStatus());
		assertEquals("two", post.getRequestHeader().getField("X-Test"));
		assertArrayEquals("{\"k\":\"\u00e9\"}".getBytes(StandardCharsets.UTF_8), post.getDecodedRequestBody());
		assertArrayEquals(BINARY, post.getDecodedResponseBody());
		assertEquals(30, post.getDuration());
	}

	@Test
	void convertedCsvHasARowPerTransaction() throws Exception {
		File out = dir.resolve("out.csv").toFile();
		assertEquals(0, convert(har.getPath(), out.getPath()).exitValue());

		List<String> lines = Files.readAllLines(out.toPath(), StandardCharsets.UTF_8);
		// One header row plus one row per transaction.
		assertEquals(3, lines.size());
		List<String> header = List.of(lines.get(0).split(","));
		int code = header.indexOf("Response Code");
		int method = header.indexOf("Method");
		// Both columns must exist, and neither may be column 0, which holds the URL checked below.
		assertTrue(code > 0 && method > 0);
		// The split is on plain commas; the values checked contain none.
		String[] get = lines.get(1).split(",");
		String[] post = lines.get(2).split(",");
		assertEquals("http://127.0.0.1:8080/a/b?x=1", get[0]);
		assertEquals("200", get[code]);
		assertEquals("GET", get[method]);
		assertEquals("http://127.0.0.1:9090/post", post[0]);
		assertEquals("201", post[code]);
	}

	@Test
	void unreadableInputOrUnknownOutputFailsWithAReason() throws Exception {
		File bad = dir.resolve("bad.har").toFile();
		// A truncated JSON document, so reading the input fails before any output is written.
		Files.writeString(bad.toPath(), "{\"log\":", StandardCharsets.UTF_8);
		File out = dir.resolve("bad-out.chls").toFile();
		Process process = convert(bad.getPath(), out.getPath());
		assertNotEquals(0, process.exitValue());
		assertTrue(TestProgram.read(dir.resolve("stderr.txt")).contains("Failed to convert"));
		assertFalse(out.exists());

		// An extension with no known output format. Because each run truncates stderr.txt, it now
		// holds only this run's output.
		process = convert(har.getPath(), dir.resolve("out.pdf").toString());
		assertNotEquals(0, process.exitValue());
		assertTrue(TestProgram.read(dir.resolve("stderr.txt")).contains("out.pdf"));
		assertFalse(dir.resolve("out.pdf").toFile().exists());
	}

	@Test
	void missingArgumentsPrintTheUsage() throws Exception {
		Process process = TestProgram.run(dir, "--config", config.getAbsolutePath(), "convert", har.getPath());
		assertNotEquals(0, process.exitValue());
		// Only the input file is given, so the command prints its usage to stdout and exits with a
		// non-zero code.
		assertTrue(TestProgram.read(dir.resolve("stdout.txt")).contains("convert <infile> <outfile>"));
	}
}

/*
 * Builds import inputs byte by byte in a temporary directory and checks what the program's file
 * manager reads from them: a Fiddler SAZ zip, HAR and pcap captures, plus a chls file that holds a
 * TLS error. The SAZ archive lists its entries out of order and carries chunked and gzipped
 * bodies. The pcap files are made of Ethernet, IPv4 and TCP frames written by packet(), with
 * segments that are split, reordered and wrapping the sequence space. The reassembled exchanges,
 * addresses and packet times must land on the transactions.
 */
package com.xk72.charles.export;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.List;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.SSLHandshakeException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.renleto.BaseFileManager;
import com.xk72.charles.model.Session;
import com.xk72.charles.model.Transaction;
import com.xk72.charles.model.TransactionCollector;
import com.xk72.proxy.ProxyEventStatus;

/**
 * The program's file manager opens a Fiddler archive and a packet capture, both made here.
 */
class SessionImportTest {

	/**
	 * JUnit gives each test a fresh directory and deletes it afterwards.
	 */
	@TempDir
	Path dir;

	/**
	 * Unlike the convert test, this doesn't sort, so each test relies on the file manager's own
	 * order.
	 */
	private static List<Transaction> transactions(Session session) {
		TransactionCollector collector = new TransactionCollector();
		collector.collect(session);
		return collector.getTransactions();
	}

	/**
	 * Builds Fiddler session metadata with every request timer at begin, both response timers at
	 * end, a DNS time of 3, a reused connection and client address and port flags. The SAZ test
	 * reads these back as start, duration, DNS duration, keep-alive, remote address and client
	 * port.
	 */
	private static String timers(String begin, String end) {
		return "<Session SID=\"1\"><SessionTimers ClientConnected=\"" + begin + "\" ClientBeginRequest=\"" + begin
				+ "\" ClientDoneRequest=\"" + begin + "\" ServerBeginResponse=\"" + end + "\" ClientDoneResponse=\"" + end
				+ "\" DNSTime=\"3\" TCPConnectTime=\"0\" /><PipeInfo Reused=\"true\" /><SessionFlags>"
				+ "<SessionFlag N=\"x-clientip\" V=\"127.0.0.1\" /><SessionFlag N=\"x-clientport\" V=\"50123\" />"
				+ "<SessionFlag N=\"x-hostip\" V=\"127.0.0.1\" />"
				+ "</SessionFlags></Session>";
	}

	@Test
	void sazArchiveIsImported() throws Exception {
		File saz = dir.resolve("capture.saz").toFile();
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(saz))) {
			// entries out of order, as an archive may list them
			put(zip, "raw/02_c.txt", "POST http://127.0.0.1:8080/form HTTP/1.1\r\nHost: 127.0.0.1:8080\r\n"
					+ "Transfer-Encoding: chunked\r\n\r\n3\r\nk=v\r\n0\r\n\r\n");
			// ISO-8859-1 maps each byte to one char and back, so the gzip bytes survive the String
			// and put(), and the string's length equals the byte count used as the chunk size.
			String gzipped = new String(gzip("nope"), StandardCharsets.ISO_8859_1);
			put(zip, "raw/02_s.txt", "HTTP/1.1 404 Not Found\r\nContent-Encoding: gzip\r\nTransfer-Encoding: chunked\r\n\r\n"
					+ Integer.toHexString(gzipped.length()) + "\r\n" + gzipped + "\r\n0\r\n\r\n");
			put(zip, "raw/02_m.xml", timers("2024-05-01T10:00:01.0000000+00:00", "2024-05-01T10:00:01.5000000+00:00"));
			// Written after the 02 entries, yet expected first in the results.
			put(zip, "raw/01_c.txt", "GET http://127.0.0.1:8080/a/b?x=1 HTTP/1.1\r\nHost: 127.0.0.1:8080\r\nX-Test: one\r\n\r\n");
			put(zip, "raw/01_s.txt", "HTTP/1.1 200 OK\r\nContent-Type: text/plain\r\nContent-Length: 5\r\n\r\nhello");
			// With the +02:00 offset applied, this is 123 ms past the same base instant the other
			// tests use; read to the millisecond, .123 to .200 gives the 77 ms duration asserted
			// below.
			put(zip, "raw/01_m.xml", timers("2024-05-01T12:00:00.1234567+02:00", "2024-05-01T12:00:00.2000000+02:00"));
			put(zip, "[Content_Types].xml", "<Types/>");
		}

		List<Transaction> read = transactions(new BaseFileManager().loadSession(saz));
		assertEquals(2, read.size());
		Transaction get = read.get(0);
		assertEquals("http://127.0.0.1:8080/a/b?x=1", get.toURL().toString());
		assertEquals(ProxyEventStatus.COMPLETE, get.getStatus());
		assertEquals(200, get.getResponseStatus());
		assertEquals("one", get.getRequestHeader().getField("X-Test"));
		assertEquals("hello", new String(get.getDecodedResponseBody(), StandardCharsets.US_ASCII));
		assertEquals(new Date(1714557600123L), get.getStartTime());
		assertEquals(77, get.getDuration());
		assertEquals(3L, get.getDnsDuration());
		assertEquals(InetAddress.getByName("127.0.0.1"), get.getRemoteAddress());
		assertEquals(Boolean.TRUE, get.getKeptAlive());
		assertEquals(50123, get.getClientPort());

		Transaction post = read.get(1);
		assertEquals("POST", post.getMethod());
		assertEquals(404, post.getResponseStatus());
		// chunked bodies are stored without their framing, and a gzipped one is still decoded
		assertEquals("k=v", new String(post.getDecodedRequestBody(), StandardCharsets.US_ASCII));
		assertEquals("nope", new String(post.getDecodedResponseBody(), StandardCharsets.US_ASCII));
		assertEquals(500, post.getDuration());

		// the client port survives a save as chlsx
		File chlsx = dir.resolve("capture.chlsx").toFile();
		// Loads the SAZ again, saves it as chlsx and reloads that file, so the client port must
		// pass through both the chlsx writer and its reader.
		assertTrue(new BaseFileManager().saveSession(new BaseFileManager().loadSession(saz), chlsx));
		assertEquals(50123, transactions(new BaseFileManager().loadSession(chlsx)).get(0).getClientPort());
	}

	@Test
	void sessionFileWithARecordedTlsErrorOpensAgain() throws Exception {
		Transaction failed = new Transaction();
		failed.setURL(new URL("https://127.0.0.1:8443/x"));
		// The exception is saved with the transaction into the chls file; only its message is
		// compared after loading.
		failed.setException(new SSLHandshakeException("no trust"));
		Session session = new Session();
		session.addTransaction(failed);
		File chls = dir.resolve("error.chls").toFile();
		assertTrue(new BaseFileManager().saveSession(session, chls));
		assertEquals("no trust", transactions(new BaseFileManager().loadSession(chls)).get(0).getException().getMessage());
	}

	@Test
	void harWithAPropertyBesideItsLogIsImported() throws Exception {
		File har = dir.resolve("extra.har").toFile();
		// The top-level _note object beside log must not stop the importer from finding the
		// entries.
		Files.writeString(har.toPath(), "{\"_note\":{\"by\":\"test\"},\"log\":{\"version\":\"1.2\",\"entries\":[{\"startedDateTime\":\"2024-05-01T10:00:00.000Z\","
				+ "\"time\":5,\"request\":{\"method\":\"GET\",\"url\":\"http://127.0.0.1:8080/h\",\"httpVersion\":\"HTTP/1.1\",\"headers\":[]},"
				+ "\"response\":{\"status\":200,\"statusText\":\"OK\",\"httpVersion\":\"HTTP/1.1\",\"headers\":[],\"content\":{\"size\":0}}}]}}");
		assertEquals("http://127.0.0.1:8080/h", transactions(new BaseFileManager().loadSession(har)).get(0).toURL().toString());
	}

	private static byte[] gzip(String text) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (GZIPOutputStream out = new GZIPOutputStream(bytes)) {
			out.write(text.getBytes(StandardCharsets.US_ASCII));
		}
		return bytes.toByteArray();
	}

		/**
		 * Each content string goes through ISO-8859-1, one byte per char, so binary text such as
		 * the gzip stream is stored unchanged.
		 */
		private static void put(ZipOutputStream zip, String name, String content) throws IOException {
		zip.putNextEntry(new ZipEntry(name));
		zip.write(content.getBytes(StandardCharsets.ISO_8859_1));
		zip.closeEntry();
	}

	/**
	 * TCP header flag bits, combined with | for the SYN-ACK, PSH-ACK and FIN-ACK segments.
	 */
	private static final int SYN = 0x02;
	private static final int ACK = 0x10;
	private static final int PSH = 0x08;
	private static final int FIN = 0x01;

	@Test
	void pcapCaptureIsReassembledAndImported() throws Exception {
		byte[] request = ("GET /pcap/page?q=2 HTTP/1.1\r\nHost: 127.0.0.1:8080\r\nX-Test: cap\r\n\r\n").getBytes(StandardCharsets.US_ASCII);
		byte[] response = ("HTTP/1.1 200 OK\r\nContent-Type: text/plain\r\nContent-Length: 11\r\n\r\nhello world").getBytes(StandardCharsets.US_ASCII);
		// a second exchange on the same connection
		byte[] request2 = "GET /pcap/two HTTP/1.1\r\nHost: 127.0.0.1:8080\r\n\r\n".getBytes(StandardCharsets.US_ASCII);
		byte[] response2 = "HTTP/1.1 204 No Content\r\n\r\n".getBytes(StandardCharsets.US_ASCII);
		// the client's sequence numbers wrap past 2^32 inside the request
		int clientIsn = 0xFFFFFFF0;
		int serverIsn = 5000;
		// The request and the first response are each cut into two segments after their first 20
		// bytes.
		int split = 20;

		File pcap = dir.resolve("capture.pcap").toFile();
		try (DataOutputStream out = new DataOutputStream(new FileOutputStream(pcap))) {
			// little-endian file header, as captured on x86
			out.writeInt(0xd4c3b2a1);
			out.writeShort(Short.reverseBytes((short) 2));
			out.writeShort(Short.reverseBytes((short) 4));
			out.writeInt(0);
			out.writeInt(0);
			out.writeInt(Integer.reverseBytes(65535));
			out.writeInt(Integer.reverseBytes(1));

			long t = 1714557600000L;
			// SYN and SYN-ACK each use up one sequence number, hence the + 1 on both sides from
			// here on.
			packet(out, t, true, clientIsn, 0, SYN, new byte[0], false);
			packet(out, t + 1, false, serverIsn, clientIsn + 1, SYN | ACK, new byte[0], false);
			packet(out, t + 2, true, clientIsn + 1, serverIsn + 1, ACK, new byte[0], false);
			// The first request segment also carries IPv4 options, so the reader must use the
			// header length field rather than assume 20 bytes.
			packet(out, t + 3, true, clientIsn + 1, serverIsn + 1, ACK | PSH, slice(request, 0, split), true);
			packet(out, t + 4, true, clientIsn + 1 + split, serverIsn + 1, ACK | PSH, slice(request, split, request.length), false);
			// the server's second segment is captured before its first
			packet(out, t + 20, false, serverIsn + 1 + split, clientIsn + 1 + request.length, ACK | PSH, slice(response, split, response.length), false);
			packet(out, t + 10, false, serverIsn + 1, clientIsn + 1 + request.length, ACK | PSH, slice(response, 0, split), false);
			// The second request starts right after the first one's last byte; its +40 ms
			// timestamp becomes the second transaction's start time.
			packet(out, t + 40, true, clientIsn + 1 + request.length, serverIsn + 1 + response.length, ACK | PSH, request2, false);
			packet(out, t + 50, false, serverIsn + 1 + response.length, clientIsn + 1 + request.length + request2.length, ACK | PSH, response2, false);
			int clientEnd = clientIsn + 1 + request.length + request2.length;
			packet(out, t + 60, true, clientEnd, serverIsn + 1 + response.length + response2.length, FIN | ACK, new byte[0], false);
		}

		List<Transaction> read = transactions(new BaseFileManager().loadSession(pcap));
		assertEquals(2, read.size());
		Transaction t = read.get(0);
		assertEquals("http://127.0.0.1:8080/pcap/page?q=2", t.toURL().toString());
		assertEquals("GET", t.getMethod());
		assertEquals(ProxyEventStatus.COMPLETE, t.getStatus());
		assertEquals(200, t.getResponseStatus());
		assertEquals("cap", t.getRequestHeader().getField("X-Test"));
		assertEquals("hello world", new String(t.getDecodedResponseBody(), StandardCharsets.US_ASCII));
		assertEquals(InetAddress.getByName("127.0.0.1"), t.getClientAddress());
		assertEquals(50123, t.getClientPort());
		// times and header sizes come from the captured packets: the request's first byte left at +3 ms,
		// the last response byte arrived at +20 ms
		assertEquals(new Date(1714557600003L), t.getStartTime());
		assertEquals(new Date(1714557600020L), t.getEndTime());
		// The header size is the response length minus its 11-byte body, hello world.
		assertEquals(response.length - 11, t.getResponseHeaderSize());

		Transaction two = read.get(1);
		assertEquals("http://127.0.0.1:8080/pcap/two", two.toURL().toString());
		assertEquals(204, two.getResponseStatus());
		assertEquals(new Date(1714557600040L), two.getStartTime());
		// The 204 response arrives in one segment at +50 ms, so its response begin and end times
		// match and its header size is its whole length.
		assertEquals(new Date(1714557600050L), two.getResponseBeginTime());
		assertEquals(new Date(1714557600050L), two.getEndTime());
		assertEquals(response2.length, two.getResponseHeaderSize());
	}

	@Test
	void pcapRequestToAnIpv6HostIsImported() throws Exception {
		// The Host header holds a bracketed IPv6 literal while packet() still writes IPv4 frames;
		// the bracketed host must not break the parsing of path and port.
		byte[] request = "GET /v6 HTTP/1.1\r\nHost: [::1]:8080\r\n\r\n".getBytes(StandardCharsets.US_ASCII);
		byte[] response = "HTTP/1.1 204 No Content\r\n\r\n".getBytes(StandardCharsets.US_ASCII);
		File pcap = dir.resolve("v6.pcap").toFile();
		try (DataOutputStream out = new DataOutputStream(new FileOutputStream(pcap))) {
			out.writeInt(0xd4c3b2a1);
			out.writeShort(Short.reverseBytes((short) 2));
			out.writeShort(Short.reverseBytes((short) 4));
			out.writeLong(0);
			out.writeInt(Integer.reverseBytes(65535));
			out.writeInt(Integer.reverseBytes(1));
			long t = 1714557600000L;
			// Small sequence numbers with no wrap: the client starts at 100 and the server at 900,
			// each plus one after its SYN.
			packet(out, t, true, 100, 0, SYN, new byte[0], false);
			packet(out, t + 1, false, 900, 101, SYN | ACK, new byte[0], false);
			packet(out, t + 2, true, 101, 901, ACK | PSH, request, false);
			packet(out, t + 3, false, 901, 101 + request.length, ACK | PSH, response, false);
			packet(out, t + 4, true, 101 + request.length, 901 + response.length, FIN | ACK, new byte[0], false);
		}
		List<Transaction> read = transactions(new BaseFileManager().loadSession(pcap));
		assertEquals(1, read.size());
		assertEquals("/v6", read.get(0).getPath());
		assertEquals(8080, read.get(0).getPort());
	}

	private static byte[] slice(byte[] bytes, int from, int to) {
		return java.util.Arrays.copyOfRange(bytes, from, to);
	}

	/**
	 * One Ethernet/IPv4/TCP frame between 127.0.0.1:50123 (client) and 127.0.0.1:8080; the
	 * record header is little-endian, the frame itself network order. ipOptions adds 4 bytes of
	 * IPv4 options.
	 */
	private static void packet(DataOutputStream out, long millis, boolean fromClient, int seq, int ack, int flags, byte[] payload, boolean ipOptions)
			throws IOException {
		// DataOutputStream writes big-endian, which is network order for the frame; only the
		// record header below is byte-reversed.
		ByteArrayOutputStream frame = new ByteArrayOutputStream();
		DataOutputStream f = new DataOutputStream(frame);
		// Zeroed destination and source MAC addresses, then EtherType 0x0800 for IPv4.
		f.write(new byte[12]);
		f.writeShort(0x0800);
		int ipHeader = ipOptions ? 24 : 20;
		// Version 4 goes in the high nibble and the header length in 32-bit words in the low
		// nibble: 20 bytes gives 0x45, 24 gives 0x46.
		f.writeByte(0x40 | (ipHeader / 4));
		f.writeByte(0);
		// The IPv4 total length covers the IP header, the 20-byte TCP header and the payload; a
		// bare SYN without options gives 20 + 20 + 0 = 40.
		f.writeShort(ipHeader + 20 + payload.length);
		f.writeShort(0);
		// Sets the don't-fragment flag with no offset, then TTL 64 and protocol 6 for TCP.
		f.writeShort(0x4000);
		f.writeByte(64);
		f.writeByte(6);
		f.writeShort(0);
		f.write(new byte[] { 127, 0, 0, 1 });
		f.write(new byte[] { 127, 0, 0, 1 });
		if (ipOptions) {
			// Four option bytes, matching the 24-byte header length set above.
			f.writeInt(0x01010100);
		}
		f.writeShort(fromClient ? 50123 : 8080);
		f.writeShort(fromClient ? 8080 : 50123);
		f.writeInt(seq);
		f.writeInt(ack);
		// A TCP data offset of 5 words, meaning a 20-byte header with no options.
		f.writeByte(5 << 4);
		f.writeByte(flags);
		f.writeShort(65535);
		f.writeShort(0);
		f.writeShort(0);
		f.write(payload);

		byte[] bytes = frame.toByteArray();
		// The record header holds the timestamp's seconds and microseconds, then the captured and
		// original lengths, which are equal. For example, t + 3 gives 1714557600 s and 3000 us.
		out.writeInt(Integer.reverseBytes((int) (millis / 1000)));
		out.writeInt(Integer.reverseBytes((int) (millis % 1000 * 1000)));
		out.writeInt(Integer.reverseBytes(bytes.length));
		out.writeInt(Integer.reverseBytes(bytes.length));
		out.write(bytes);
	}
}

/*
 * Tests that each non-empty write to ChunkedOutputStream goes out as a single HTTP/1.1 chunk (hex
 * length, CRLF, data, CRLF), that an empty write produces nothing, and that finish writes the
 * zero-length terminating chunk exactly once, even when close follows.
 */
package com.xk72.proxy.io;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class ChunkedOutputStreamTest {

	@Test
	void eachWriteIsOneChunkAndTheTerminatorIsWrittenOnce() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ChunkedOutputStream out = new ChunkedOutputStream(bytes);
		out.write(new byte[300]);
		out.writeString("hi");
		out.finish();
		out.close();
		String s = bytes.toString(StandardCharsets.ISO_8859_1);
		assertTrue(s.startsWith("12c\r\n"));
		assertTrue(s.endsWith("\r\n2\r\nhi\r\n0\r\n\r\n"));
		// 300 bytes is 0x12c, so the total is 5 for "12c\r\n", 300 of data, 2 for its CRLF, 3 for
		// "2\r\n", 2 for "hi", 2 for its CRLF and 5 for "0\r\n\r\n", which is 319.
		assertEquals(5 + 300 + 2 + 3 + 2 + 2 + 5, s.length());
	}

	@Test
	void anEmptyWriteSendsNoChunk() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ChunkedOutputStream out = new ChunkedOutputStream(bytes);
		// A zero-length chunk would read as the end of the body, so the expected output starts
		// straight at the "hi" chunk.
		out.write(new byte[0]);
		out.writeString("hi");
		out.finish();
		assertEquals("2\r\nhi\r\n0\r\n\r\n", bytes.toString(StandardCharsets.ISO_8859_1));
	}
}

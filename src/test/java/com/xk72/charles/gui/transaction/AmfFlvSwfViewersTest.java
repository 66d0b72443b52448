/*
 * Builds AMF0 and AMF3 remoting messages, an FLV stream and SWF files byte by byte, feeds each to
 * the program's transaction frames as a body, and checks the rows the AMF, FLV and SWF viewers
 * show, plus one round trip through the AMF editor. The static builders nest: utf, u29, string3
 * and u24 encode primitives, message wraps an AMF value in the remoting envelope, and tag wraps
 * FLV payloads. The window is started once before any test. Each test then opens its own frame
 * through the shared support helpers, so the tests share the started window but do not depend on
 * each other's order.
 */
package com.xk72.charles.gui.transaction;

import static com.xk72.charles.gui.transaction.ViewerTestSupport.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.zip.DeflaterOutputStream;

import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.xk72.charles.gui.lib.treetable.JTreeTable;
import com.xk72.charles.gui.transaction.frames.ComposeFrame;
import com.xk72.charles.gui.transaction.frames.TransactionViewFrame;
import com.xk72.charles.model.EditableTransaction;
import com.xk72.charles.model.Transaction;

/**
 * The AMF, FLV and SWF viewers and the AMF editor as the window creates them, with bodies built
 * here byte by byte from the formats' specifications.
 */
class AmfFlvSwfViewersTest {

	@TempDir
	static Path dir;

	@BeforeAll
	static void start() throws Exception {
		startWindow(dir, null);
	}

	/**
	 * Writes an AMF0-style string: a 16-bit big-endian byte count, then the UTF-8 bytes, so
	 * "svc.get" becomes 00 07 followed by seven bytes; strings over 65535 bytes would get a
	 * wrapped count, which none here reach.
	 */
	static void utf(DataOutputStream out, String s) throws IOException {
		byte[] b = s.getBytes(StandardCharsets.UTF_8);
		out.writeShort(b.length);
		out.write(b);
	}

	/** An AMF message with one body part whose content is the given value. */
	static byte[] message(int version, String header, byte[] value) throws IOException {
		// Envelope layout is a 16-bit version, a header count with at most one header, then a body
		// count of 1, the target and response URI strings, a 32-bit body length and the value
		// bytes.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeShort(version);
		// A null header writes a count of zero; otherwise the one header gets its name, a
		// must-understand byte of 0, a length of -1 meaning unknown, and AMF0 marker 5 (null) as
		// its value.
		if (header == null) {
			out.writeShort(0);
		} else {
			out.writeShort(1);
			utf(out, header);
			out.writeByte(0);
			out.writeInt(-1);
			out.writeByte(5);
		}
		// The single body's target "svc.get" is what the test expects to see as "Target | String |
		// svc.get".
		out.writeShort(1);
		utf(out, "svc.get");
		utf(out, "/1");
		// The length must equal value.length exactly, since the decoder reads that many bytes as
		// the body content.
		out.writeInt(value.length);
		out.write(value);
		return bytes.toByteArray();
	}

	/** AMF0: [ Person{name:"Ann", born:date 0, tags:["a","b"]}, reference to the Person ] */
	static byte[] amf0() throws IOException {
		// AMF0 markers: 10 is a strict array with a 32-bit count of 2, 16 a typed object followed
		// by its class name, then name/value pairs until an empty name and marker 9 close it.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream v = new DataOutputStream(bytes);
		v.writeByte(10);
		v.writeInt(2);
		v.writeByte(16);
		utf(v, "com.example.Person");
		utf(v, "name");
		v.writeByte(2);
		utf(v, "Ann");
		utf(v, "born");
		// Marker 11 is a date: epoch milliseconds as a double (0, hence 1970-01-01 in the test)
		// and a 16-bit time-zone field of 0.
		v.writeByte(11);
		v.writeDouble(0);
		v.writeShort(0);
		utf(v, "tags");
		v.writeByte(10);
		v.writeInt(2);
		v.writeByte(2);
		utf(v, "a");
		v.writeByte(2);
		utf(v, "b");
		// This empty name, together with the 9 after it, closes the Person object after its tags
		// array.
		v.writeShort(0);
		v.writeByte(9);
		// Marker 7 with index 1 refers back to a complex value already read; the outer array took
		// index 0, so this points at the Person, which the test expects as "Reference | #1".
		v.writeByte(7);
		v.writeShort(1);
		return message(0, "auth", bytes.toByteArray());
	}

	/**
	 * Encodes an AMF3 variable-length integer in its one- and two-byte forms only: values below
	 * 128 take one byte, larger ones the high seven bits with the continuation bit set, then the
	 * low seven bits. For 200 that gives 0x81 then 0x48; values of 16384 or more would lose their
	 * top bits, which the callers here never pass.
	 */
	static void u29(DataOutputStream out, int value) throws IOException {
		if (value < 0x80) {
			out.writeByte(value);
		} else {
			out.writeByte(((value >> 7) & 0x7f) | 0x80);
			out.writeByte(value & 0x7f);
		}
	}

	/**
	 * AMF3 inline string: the byte length shifted left once with the low bit set to mark it inline
	 * rather than a reference, so "com.example.Item" (16 bytes) writes 33 and then the bytes.
	 */
	static void string3(DataOutputStream out, String s) throws IOException {
		byte[] b = s.getBytes(StandardCharsets.UTF_8);
		u29(out, (b.length << 1) | 1);
		out.write(b);
	}

	/** AMF3 (after the AMF0 switch marker): [ Item{id:7, when:date 1 day}, reference to the Item ] */
	static byte[] amf3() throws IOException {
		// 17 switches the AMF0 body to AMF3; 9 then starts an array whose header (2<<1)|1 = 5
		// means inline with two dense elements, and the following 1 is the empty string that ends
		// its associative part.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream v = new DataOutputStream(bytes);
		v.writeByte(17);
		v.writeByte(9);
		u29(v, (2 << 1) | 1);
		v.writeByte(1);
		v.writeByte(10);
		// Header 35 = (2<<4)|3 marks an inline object with inline traits, neither externalizable
		// nor dynamic, with two sealed member names that follow the class name.
		u29(v, (2 << 4) | 3);
		string3(v, "com.example.Item");
		string3(v, "id");
		string3(v, "when");
		// Sealed values follow in member order: 4 is the integer 7, and 8 a date with inline flag
		// 1 and 86400000 ms, one day after the epoch, giving 1970-01-02 in the test.
		v.writeByte(4);
		u29(v, 7);
		v.writeByte(8);
		u29(v, 1);
		v.writeDouble(86400000.0);
		// Header 1<<1 has the low bit clear, so it is a reference, index 1, which the test sees as
		// "#1".
		v.writeByte(10);
		u29(v, 1 << 1);
		return message(3, null, bytes.toByteArray());
	}

	/**
	 * Opens a view frame on the transaction, selects its Response tab and returns viewer group 1,
	 * which holds the body viewers.
	 */
	static JTabbedPane responseBody(Transaction t) throws Exception {
		TransactionViewFrame frame = open(() -> new TransactionViewFrame(SELECTOR), t);
		return viewerGroups(selectTab(frame.tabbedPane, "Response")).get(1);
	}

	static List<String> amfRows(byte[] body) throws Exception {
		// The tree is fully expanded before reading so that the rows include nested properties,
		// not only top-level nodes.
		JTreeTable tree = viewer(responseBody(response("application/x-amf", body)), "AMF", JTreeTable.class);
		expandAll(tree.getTree());
		return rows(tree);
	}

	@Test
	void amf0MessageDecodesTypedObjectArrayDateAndReference() throws Exception {
		List<String> rows = amfRows(amf0());
		assertEquals("AMF0 | Message | null", rows.get(0));
		assertTrue(rows.contains("Target | String | svc.get"), rows.toString());
		assertTrue(rows.contains("[0] | Object | com.example.Person"), rows.toString());
		assertTrue(rows.contains("name | String | Ann"), rows.toString());
		assertTrue(rows.contains("born | Date | 1970-01-01 00:00:00.000 +0000"), rows.toString());
		assertTrue(rows.contains("[1] | String | b"), rows.toString());
		assertTrue(rows.contains("[1] | Reference | #1"), rows.toString());
	}

	@Test
	void amf3MessageDecodesTypedObjectDateAndReference() throws Exception {
		List<String> rows = amfRows(amf3());
		assertEquals("AMF3 | Message | null", rows.get(0));
		assertTrue(rows.contains("Content | AMF3 | null"), rows.toString());
		assertTrue(rows.contains("[0] | Object | com.example.Item"), rows.toString());
		assertTrue(rows.contains("id | Integer | 7"), rows.toString());
		assertTrue(rows.contains("when | Date | 1970-01-02 00:00:00.000 +0000"), rows.toString());
		assertTrue(rows.contains("[1] | Reference | #1"), rows.toString());
	}

	@Test
	void truncatedBodyIsReportedAsIncomplete() throws Exception {
		byte[] whole = amf0();
		// The body keeps only the first 20 bytes while Content-Length states the full size, so the
		// AMF tab holds a label quoting both numbers instead of a tree.
		Transaction t = response("application/x-amf", Arrays.copyOf(whole, 20), "Content-Length: " + whole.length);
		t.setResponseSize(20);
		JLabel label = viewer(responseBody(t), "AMF", JLabel.class);
		assertEquals("Data is incomplete (20 bytes of " + whole.length + " bytes). Please check the recording limits in the Recording Settings.", label.getText());
	}

	@Test
	void editedAmfValueIsReserializedAndDecodesBack() throws Exception {
		// The AMF message sits in the request here because the compose frame edits the request.
		Transaction t = transaction("POST", "/amf", new String[] { "Content-Type: application/x-amf" }, amf0(), new String[] { "Content-Type: text/plain" }, "ok".getBytes());
		EditableTransaction et = new EditableTransaction(t);
		ComposeFrame frame = open(() -> new ComposeFrame(SELECTOR), et);
		JTabbedPane editors = viewerGroups(selectTab(frame.tabbedPane, "Compose")).get(0);
		JTreeTable tree = viewer(editors, "AMF", JTreeTable.class);
		expandAll(tree.getTree());
		// Row 0 is the message node, so a real match for the name property lies above 0.
		int row = rows(tree).indexOf("name | String | Ann");
		assertTrue(row > 0);
		// Column 2 is the value column; the edit runs on the event dispatch thread.
		edt(() -> tree.setValueAt("Bob", row, 2));
		// Switching to the Text editor makes the AMF editor write its value back into the
		// transaction, so this must come before the request body is read.
		viewer(editors, "Text", JTextComponent.class);

		// Decoding the saved body again shows the new name and that the Person reference was
		// written out as a reference again.
		List<String> rows = amfRows(et.getTransaction().getRequestBody());
		assertTrue(rows.contains("name | String | Bob") && rows.contains("[1] | Reference | #1"), rows.toString());
	}

	/**
	 * Writes the low 24 bits big-endian; writeByte keeps only the lowest eight bits of each shift,
	 * so 1500 gives 00 05 DC.
	 */
	static void u24(DataOutputStream out, int value) throws IOException {
		out.writeByte(value >> 16);
		out.writeByte(value >> 8);
		out.writeByte(value);
	}

	/**
	 * FLV tag layout: type, 24-bit data size, 24-bit timestamp, an extended-timestamp byte and a
	 * 24-bit stream id of zero, the data, then the 32-bit previous-tag size, the 11-byte header
	 * plus the data.
	 */
	static void tag(DataOutputStream out, int type, int timestamp, byte[] data) throws IOException {
		out.writeByte(type);
		u24(out, data.length);
		u24(out, timestamp);
		out.writeByte(0);
		u24(out, 0);
		out.write(data);
		out.writeInt(11 + data.length);
	}

	@Test
	void flvShowsMetadataDurationAndTags() throws Exception {
		ByteArrayOutputStream script = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(script);
		// Script payload: the string "onMetaData" (marker 2), then an ECMA array (marker 8) with
		// one entry, "duration" as the number 12.5, closed by an empty name and marker 9.
		d.writeByte(2);
		utf(d, "onMetaData");
		d.writeByte(8);
		d.writeInt(1);
		utf(d, "duration");
		d.writeByte(0);
		d.writeDouble(12.5);
		d.writeShort(0);
		d.writeByte(9);

		ByteArrayOutputStream flv = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(flv);
		// FLV header: signature, version 1, flags 5 marking audio and video present, a header size
		// of 9 and the first previous-tag size of 0.
		out.write(new byte[] { 'F', 'L', 'V', 1, 5 });
		out.writeInt(9);
		out.writeInt(0);
		// One script tag (18), then two video tags (9) whose first byte 0x12 holds frame type 1
		// and codec id 2, reported as Sorenson H263; the recorded duration of 1500 ms is the span
		// from timestamp 0 to 1500.
		tag(out, 18, 0, script.toByteArray());
		tag(out, 9, 0, new byte[] { 0x12, 0, 0, 0 });
		tag(out, 9, 1500, new byte[] { 0x12, 0, 0, 0 });

		JTable table = viewer(responseBody(response("video/x-flv", flv.toByteArray())), "FLV", JTable.class);
		List<String> rows = rows(table);
		assertTrue(rows.contains("Content Type: | Audio/Video"), rows.toString());
		assertTrue(rows.contains("Metadata: | [onMetaData, {duration=12.5}]"), rows.toString());
		assertTrue(rows.contains("Video Codec: | Sorenson H263"), rows.toString());
		assertTrue(rows.contains("Recorded Tags: | 3"), rows.toString());
		assertTrue(rows.contains("Recorded Duration: | 1500 ms"), rows.toString());
	}

	/** A SWF of 550 x 400 pixels at 24 fps with 3 frames and a DefineFont2 "Arial" of glyphs A and B. */
	static byte[] swf(boolean compressed) throws IOException {
		// RECT: 5-bit size, then xmin, xmax, ymin, ymax in twips
		long bits = 15;
		// 550 by 400 pixels at 20 twips per pixel gives 11000 and 8000, both below 2^15, so 15
		// bits per field suffice.
		int[] values = { 0, 550 * 20, 0, 400 * 20 };
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		// The rect is assembled as text: five size bits and four zero-padded 15-bit fields make 65
		// bits, padded to 72 and written as nine bytes.
		StringBuilder bitString = new StringBuilder(String.format("%5s", Long.toBinaryString(bits)).replace(' ', '0'));
		for (int v : values) {
			bitString.append(String.format("%15s", Integer.toBinaryString(v)).replace(' ', '0'));
		}
		while (bitString.length() % 8 != 0) {
			bitString.append('0');
		}
		for (int i = 0; i < bitString.length(); i += 8) {
			body.write(Integer.parseInt(bitString.substring(i, i + 8), 2));
		}
		// Frame rate as 8.8 fixed point, little-endian (fraction 0, integer 24), then a frame
		// count of 3.
		body.write(new byte[] { 0, 24, 3, 0 });
		// DefineFont2 (48), 26 bytes: id, flags (wide codes, bold), language, name, 2 glyphs,
		// offset table, code table offset, two empty glyph shapes, code table
		int header = (48 << 6) | 26;
		// The record header packs code 48 and length 26 as (48<<6)|26, little-endian; the 26 body
		// bytes follow, and a length of 63 or more would need the long form.
		body.write(new byte[] { (byte) header, (byte) (header >> 8), 1, 0, 0x05, 0, 5, 'A', 'r', 'i', 'a', 'l', 2, 0, 6, 0, 8, 0, 10, 0, 0x10, 0, 0x10, 0, 'A', 0, 'B', 0 });
		// ShowFrame, End
		body.write(new byte[] { 0x40, 0, 0, 0 });
		byte[] rest = body.toByteArray();
		// The header's length field counts the uncompressed file: 8 header bytes plus 45 body
		// bytes = 53, the value the test expects in both modes; only the low two bytes are written
		// and the upper two stay 0.
		int length = 8 + rest.length;

		ByteArrayOutputStream swf = new ByteArrayOutputStream();
		// 'C' marks a compressed file and 'F' an uncompressed one, followed by version 10.
		swf.write(new byte[] { (byte) (compressed ? 'C' : 'F'), 'W', 'S', 10, (byte) length, (byte) (length >> 8), 0, 0 });
		if (compressed) {
			// Only the bytes after the 8-byte header are compressed, as zlib data; closing the
			// stream finishes the deflate output before toByteArray runs.
			try (DeflaterOutputStream z = new DeflaterOutputStream(swf)) {
				z.write(rest);
			}
		} else {
			swf.write(rest);
		}
		return swf.toByteArray();
	}

	@Test
	void swfHeaderIsShownCompressedOrNot() throws Exception {
		// Both forms must show the same fields apart from Compressed, including the length of 53,
		// because the header records the uncompressed size.
		for (boolean compressed : new boolean[] { false, true }) {
			JTreeTable table = viewer(responseBody(response("application/x-shockwave-flash", swf(compressed))), "SWF", JTreeTable.class);
			expandAll(table.getTree());
			List<String> rows = rows(table);
			assertEquals(Arrays.asList("Version | 10", "Compressed | " + compressed, "Length | 53 bytes", "Width | 550", "Height | 400", "Frame Rate | 24", "Frames | 3"), rows.subList(0, 7));
			// Row 8 must be the font node named Arial, with its two characters listed as AB.
			assertTrue(rows.get(8).startsWith("Arial | ") && rows.contains("Char Count | 2") && rows.contains("Chars | AB"), rows.toString());
		}
	}
}

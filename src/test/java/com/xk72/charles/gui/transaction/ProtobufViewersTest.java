/*
 * Builds Protocol Buffers descriptors at run time and puts them in two places: one copy is served
 * over a local HTTP server and the other is registered in the window's settings. It then opens
 * transaction windows and checks what the Protobuf viewers and editors show. Every test builds its
 * body with outer(pkg, id), which uses the schema from file(pkg). The tree helpers open the
 * Response tab, take the Protobuf tree table and expand it so rows(...) sees nested nodes. The
 * server, window and descriptorFetches are set up once in start() and shared by all tests.
 */
package com.xk72.charles.gui.transaction;

import static com.xk72.charles.gui.transaction.ViewerTestSupport.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.google.protobuf.Any;
import com.google.protobuf.AnyProto;
import com.google.protobuf.DescriptorProtos.DescriptorProto;
import com.google.protobuf.DescriptorProtos.FieldDescriptorProto;
import com.google.protobuf.DescriptorProtos.FieldDescriptorProto.Label;
import com.google.protobuf.DescriptorProtos.FieldDescriptorProto.Type;
import com.google.protobuf.DescriptorProtos.FileDescriptorProto;
import com.google.protobuf.DescriptorProtos.FileDescriptorSet;
import com.google.protobuf.DescriptorProtos.MessageOptions;
import com.google.protobuf.DescriptorProtos.OneofDescriptorProto;
import com.google.protobuf.Descriptors.Descriptor;
import com.google.protobuf.Descriptors.FileDescriptor;
import com.google.protobuf.Duration;
import com.google.protobuf.DurationProto;
import com.google.protobuf.DynamicMessage;
import com.google.protobuf.Timestamp;
import com.google.protobuf.TimestampProto;
import com.google.protobuf.TypeRegistry;
import com.google.protobuf.util.JsonFormat;
import com.sun.net.httpserver.HttpServer;
import com.xk72.charles.config.ProtobufConfiguration;
import com.xk72.charles.gui.GuiDriver;
import com.xk72.charles.gui.lib.treetable.JTreeTable;
import com.xk72.charles.gui.transaction.actions.ViewAsTypeMenu;
import com.xk72.charles.gui.transaction.frames.ComposeFrame;
import com.xk72.charles.gui.transaction.frames.TransactionViewFrame;
import com.xk72.charles.model.EditableTransaction;
import com.xk72.charles.model.Transaction;
import com.xk72.charles.gui.transaction.viewers.TransactionViewer.ViewerContentType;
import com.xk72.charles.gui.transaction.viewers.TransactionViewerContentTypeManager.ViewerContentTypeConfig;
import com.xk72.charles.gui.transaction.viewers.TransactionViewerContentTypeManager.ViewerContentTypeMapping;
import com.xk72.charles.gui.transaction.viewers.TransactionViewerContentTypeManager.ViewerContentTypeMappingConfiguration;
import com.xk72.net.Location;

/**
 * The Protocol Buffers viewers and editors as the window creates them. Descriptors are built in
 * the test: package "reg" is registered in the Protobuf settings, package "remote" is served at a
 * descriptor URL on 127.0.0.1.
 */
class ProtobufViewersTest {

	/**
	 * JUnit injects one temporary directory for the whole class, which start() hands to
	 * startWindow.
	 */
	@TempDir
	static Path dir;

	/**
	 * Serves only the "remote" descriptor set, and stop() shuts it down after the last test.
	 */
	static HttpServer server;
	/**
	 * Counts requests to /remote.desc across the whole class and is never reset, so the caching
	 * assertion's expected 1 holds only while the typed-tree test is the sole user of
	 * descriptorUrl.
	 */
	static final AtomicInteger descriptorFetches = new AtomicInteger();
	/**
	 * Built after the server starts, because binding to port 0 means the real port is only known
	 * from getAddress() at that point.
	 */
	static String descriptorUrl;

	@BeforeAll
	static void start() throws Exception {
		// A serialized FileDescriptorSet holding just the "remote" file, which the handler writes
		// unchanged for every request.
		byte[] remote = FileDescriptorSet.newBuilder().addFile(file("remote").toProto()).build().toByteArray();
		// Port 0 asks the system for any free port, and a backlog of 0 takes the system default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/remote.desc", exchange -> {
			descriptorFetches.incrementAndGet();
			// The length passed equals the bytes written, so the response goes out with a fixed
			// Content-Length rather than chunked.
			exchange.sendResponseHeaders(200, remote.length);
			exchange.getResponseBody().write(remote);
			// Closing the exchange finishes the response; without it the client would keep waiting
			// for the body to end.
			exchange.close();
		});
		server.start();
		descriptorUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/remote.desc";

		// The same schema under package "reg", stored in the Protobuf settings so that content
		// types naming reg.Outer resolve without any network fetch.
		byte[] registered = FileDescriptorSet.newBuilder().addFile(file("reg").toProto()).build().toByteArray();
		startWindow(dir, c -> {
			c.getProtobufConfiguration().getDescriptors().add(new ProtobufConfiguration.DescriptorFile("reg.desc", registered));
			// Viewer Mappings: responses from /mapped are Protocol Buffers of type reg.Outer
			ViewerContentTypeMappingConfiguration mappings = new ViewerContentTypeMappingConfiguration();
			// The mapping is what viewerMappingShowsAnyBodyAsTheMappedMessageType relies on to
			// pick reg.Outer for an octet-stream body at /mapped.
			mappings.setToolEnabled(true);
			mappings.getMappings().add(new ViewerContentTypeMapping(new Location("http://127.0.0.1/mapped"), null,
					new ViewerContentTypeConfig(ViewerContentType.PROTOBUF, "reg.Outer", false, null)));
			c.getToolConfiguration().createConfig("Viewer Mappings", mappings);
		});
	}

	@AfterAll
	static void stop() {
		// A delay of 0 stops the server at once without waiting for open exchanges.
		server.stop(0);
	}

	/**
	 * Returns the builder rather than a built proto, so callers can chain setTypeName or
	 * setOneofIndex before adding it.
	 */
	static FieldDescriptorProto.Builder field(String name, int number, Type type, Label label) {
		return FieldDescriptorProto.newBuilder().setName(name).setNumber(number).setType(type).setLabel(label);
	}

	/** message Inner {name}; message Outer {id, inner, repeated nums, map counts, oneof {s, n}, any, ts, dur} */
	static FileDescriptor file(String pkg) throws Exception {
		// Inner carries one string, so the nested "name | string | nested" row comes from it.
		DescriptorProto inner = DescriptorProto.newBuilder().setName("Inner").addField(field("name", 1, Type.TYPE_STRING, Label.LABEL_OPTIONAL)).build();
		// A nested message with the mapEntry option, key numbered 1 and value numbered 2, is how a
		// descriptor spells map<string, int32>; "counts" points at it as a repeated message field.
		DescriptorProto entry = DescriptorProto.newBuilder().setName("CountsEntry").setOptions(MessageOptions.newBuilder().setMapEntry(true))
				.addField(field("key", 1, Type.TYPE_STRING, Label.LABEL_OPTIONAL)).addField(field("value", 2, Type.TYPE_INT32, Label.LABEL_OPTIONAL)).build();
		// Oneof index 0 refers to "choice", so s and n share it and setting n leaves s absent.
		// Type names begin with "." and include pkg, so each package links to its own Inner and
		// CountsEntry.
		DescriptorProto outer = DescriptorProto.newBuilder().setName("Outer").addNestedType(entry).addOneofDecl(OneofDescriptorProto.newBuilder().setName("choice"))
				.addField(field("id", 1, Type.TYPE_INT32, Label.LABEL_OPTIONAL))
				.addField(field("inner", 2, Type.TYPE_MESSAGE, Label.LABEL_OPTIONAL).setTypeName("." + pkg + ".Inner"))
				.addField(field("nums", 3, Type.TYPE_INT32, Label.LABEL_REPEATED))
				.addField(field("counts", 4, Type.TYPE_MESSAGE, Label.LABEL_REPEATED).setTypeName("." + pkg + ".Outer.CountsEntry"))
				.addField(field("s", 5, Type.TYPE_STRING, Label.LABEL_OPTIONAL).setOneofIndex(0))
				.addField(field("n", 6, Type.TYPE_INT64, Label.LABEL_OPTIONAL).setOneofIndex(0))
				.addField(field("any", 7, Type.TYPE_MESSAGE, Label.LABEL_OPTIONAL).setTypeName(".google.protobuf.Any"))
				.addField(field("ts", 8, Type.TYPE_MESSAGE, Label.LABEL_OPTIONAL).setTypeName(".google.protobuf.Timestamp"))
				.addField(field("dur", 9, Type.TYPE_MESSAGE, Label.LABEL_OPTIONAL).setTypeName(".google.protobuf.Duration")).build();
		// The dependency names must match the names of the well-known files passed to buildFrom,
		// or linking fails.
		FileDescriptorProto proto = FileDescriptorProto.newBuilder().setName(pkg + ".proto").setPackage(pkg).setSyntax("proto3")
				.addDependency("google/protobuf/any.proto").addDependency("google/protobuf/timestamp.proto").addDependency("google/protobuf/duration.proto")
				.addMessageType(inner).addMessageType(outer).build();
		// buildFrom validates and links the proto, and throws a DescriptorValidationException if
		// any type name does not resolve.
		return FileDescriptor.buildFrom(proto, new FileDescriptor[] { AnyProto.getDescriptor(), TimestampProto.getDescriptor(), DurationProto.getDescriptor() });
	}

	/**
	 * Builds a fresh descriptor on each call; the wire bytes carry only field numbers, so they
	 * decode against the registered or fetched copy of the same package. With id 3, for example,
	 * the viewer shows "id | int32 | 3".
	 */
	static DynamicMessage outer(String pkg, int id) throws Exception {
		FileDescriptor file = file(pkg);
		Descriptor o = file.findMessageTypeByName("Outer");
		Descriptor in = file.findMessageTypeByName("Inner");
		// CountsEntry is nested in Outer, so it is found through Outer's descriptor rather than
		// the file.
		Descriptor entry = o.findNestedTypeByName("CountsEntry");
		// nums gets two values and counts gets one entry, matching the expected "2 values" and "1
		// entries" rows. Only n of the oneof is set, and any packs a Duration of 7 seconds.
		return DynamicMessage.newBuilder(o).setField(o.findFieldByName("id"), id)
				.setField(o.findFieldByName("inner"), DynamicMessage.newBuilder(in).setField(in.findFieldByName("name"), "nested").build())
				.addRepeatedField(o.findFieldByName("nums"), 10).addRepeatedField(o.findFieldByName("nums"), 20)
				.addRepeatedField(o.findFieldByName("counts"), DynamicMessage.newBuilder(entry).setField(entry.findFieldByName("key"), "k").setField(entry.findFieldByName("value"), 5).build())
				.setField(o.findFieldByName("n"), 64L)
				.setField(o.findFieldByName("any"), Any.pack(Duration.newBuilder().setSeconds(7).build()))
				.setField(o.findFieldByName("ts"), Timestamp.newBuilder().setSeconds(1700000000).build())
				.setField(o.findFieldByName("dur"), Duration.newBuilder().setSeconds(90).build()).build();
	}

	/**
	 * Wraps the body in a response transaction with the given Content-Type.
	 */
	static JTreeTable tree(String contentType, byte[] body) throws Exception {
		return tree(response(contentType, body));
	}

	/**
	 * Index 1 is the Response tab's second viewer group, the one holding the Protobuf tree.
	 * Expanding all nodes makes child rows such as the nested name visible to rows(...).
	 */
	static JTreeTable tree(Transaction t) throws Exception {
		TransactionViewFrame frame = open(() -> new TransactionViewFrame(SELECTOR), t);
		JTabbedPane group = viewerGroups(selectTab(frame.tabbedPane, "Response")).get(1);
		JTreeTable tree = viewer(group, "Protobuf", JTreeTable.class);
		expandAll(tree.getTree());
		return tree;
	}

	@Test
	void typedTreeFromDescriptorUrlWithNestedRepeatedMapAndOneof() throws Exception {
		// The desc parameter gives the URL to fetch and messageType names the message inside that
		// set.
		String contentType = "application/x-protobuf; desc=\"" + descriptorUrl + "\"; messageType=remote.Outer";
		List<String> rows = rows(tree(contentType, outer("remote", 1).toByteArray()));
		assertTrue(rows.get(0).contains("remote.Outer"), rows.toString());
		assertTrue(rows.contains("id | int32 | 1"), rows.toString());
		assertTrue(rows.contains("name | string | nested"), rows.toString());
		assertTrue(rows.contains("nums | repeated int32 | 2 values"), rows.toString());
		assertTrue(rows.contains("counts | map<string, int32> | 1 entries"), rows.toString());
		assertTrue(rows.contains("n | int64 | 64"), rows.toString());

		// the fetched descriptor is cached
		tree(contentType, outer("remote", 2).toByteArray());
		// The second view uses the same URL, so it must reuse the first fetch and leave the count
		// at 1.
		assertEquals(1, descriptorFetches.get());
	}

	@Test
	void absentFieldsAreShownInItalics() throws Exception {
		JTreeTable tree = tree("application/x-protobuf; messageType=reg.Outer", outer("reg", 1).toByteArray());
		List<String> rows = rows(tree);
		// s shows an empty value because the oneof holds n instead.
		int absent = rows.indexOf("s | string | "), present = rows.indexOf("id | int32 | 1");
		assertTrue(absent >= 0 && present >= 0, rows.toString());
		// The renderer is prepared on the event thread and its column-0 font is read, so the
		// italics the user would see are what get checked.
		assertTrue(onEdt(() -> tree.prepareRenderer(tree.getCellRenderer(absent, 0), absent, 0).getFont().isItalic()));
		assertFalse(onEdt(() -> tree.prepareRenderer(tree.getCellRenderer(present, 0), present, 0).getFont().isItalic()));
	}

	@Test
	void viewAsProtocolBuffersKeepsTheStoredDelimitedChoice() throws Exception {
		Transaction t = response("application/octet-stream", outer("reg", 1).toByteArray());
		// The stored config says JSON with delimited explicitly FALSE, and the test checks that
		// switching to Protocol Buffers keeps that FALSE.
		String property = "com.xk72.charles.gui.transaction.viewers.TransactionViewerContentTypeManager.RESPONSE_VIEWER_CONTENT_TYPE_PROPERTY";
		t.putProperty(property, new ViewerContentTypeConfig(ViewerContentType.JSON, "reg.Outer", false, Boolean.FALSE), true);
		JMenu menu = onEdt(() -> (JMenu) ViewAsTypeMenu.createResponseMenu(() -> t));
		// Posted with invokeLater rather than run and waited on, so the test thread stays free to
		// find and press the dialog the click opens.
		SwingUtilities.invokeLater(() -> {
			for (int i = 0; i < menu.getItemCount(); i++) {
				if (menu.getItem(i).getText().startsWith("Protocol Buffers")) {
					menu.getItem(i).doClick();
				}
			}
		});
		JDialog dialog = waitFor(() -> GuiDriver.visibleWindow(JDialog.class), "Details dialog");
		edt(() -> GuiDriver.find(dialog, JButton.class, b -> "OK".equals(b.getText())).doClick());
		// Returns null while the dialog still shows, so the stored property is only read after OK
		// has closed it.
		ViewerContentTypeConfig stored = waitFor(() -> dialog.isShowing() ? null : (ViewerContentTypeConfig) t.getProperty(property), "stored settings");
		assertEquals(ViewerContentType.PROTOBUF, stored.getType());
		assertEquals(Boolean.FALSE, stored.isProtobufDelimited());
	}

	@Test
	void registeredDescriptorIsUsedForTheMessageType() throws Exception {
		List<String> rows = rows(tree("application/x-protobuf; messageType=reg.Outer", outer("reg", 3).toByteArray()));
		assertTrue(rows.get(0).contains("reg.Outer") && rows.contains("id | int32 | 3"), rows.toString());
	}

	@Test
	void jsonFormWithTypeUrlDecodesTyped() throws Exception {
		// The printer needs Duration in its registry because the Any field packs a Duration;
		// without it JsonFormat throws on the unknown Any type.
		String json = JsonFormat.printer().usingTypeRegistry(TypeRegistry.newBuilder().add(DurationProto.getDescriptor().getMessageTypes()).build()).print(outer("reg", 9));
		// type_url names the message that the JSON text should be parsed into.
		List<String> rows = rows(tree("application/json; type_url=\"type.googleapis.com/reg.Outer\"", json.getBytes("UTF-8")));
		assertTrue(rows.get(0).contains("reg.Outer") && rows.contains("id | int32 | 9") && rows.contains("name | string | nested"), rows.toString());
	}

	@Test
	void viewerMappingShowsAnyBodyAsTheMappedMessageType() throws Exception {
		Transaction t = response("application/octet-stream", outer("reg", 8).toByteArray());
		// Neither the octet-stream type nor the body names a message, so only the path matching
		// the /mapped mapping can give reg.Outer.
		t.setFile("/mapped");
		List<String> rows = rows(tree(t));
		assertTrue(rows.get(0).contains("reg.Outer") && rows.contains("id | int32 | 8"), rows.toString());
	}

	@Test
	void withoutDescriptorTheBodyDecodesSchemaLess() throws Exception {
		List<String> rows = rows(tree("application/x-protobuf", outer("reg", 4).toByteArray()));
		assertTrue(rows.get(0).contains("Unknown"), rows.toString());
		// With no schema, rows are labelled by field number, so field 1 shows id's value 4.
		assertTrue(rows.stream().anyMatch(r -> r.startsWith("1 ") && r.endsWith("4")), rows.toString());
	}

	@Test
	void unknownMessageTypeIsReportedAndTheBodyShownSchemaLess() throws Exception {
		Transaction t = response("application/x-protobuf; messageType=reg.Missing", outer("reg", 1).toByteArray());
		JTabbedPane group = viewerGroups(selectTab(open(() -> new TransactionViewFrame(SELECTOR), t).tabbedPane, "Response")).get(1);
		JTreeTable tree = viewer(group, "Protobuf", JTreeTable.class);
		// Polls the selected tab until a text component appears, since the error is shown beside
		// the schema-less tree.
		String message = waitFor(() -> {
			JTextComponent text = find(group.getSelectedComponent(), JTextComponent.class);
			return text == null ? null : text.getText();
		}, "error message");
		assertEquals("The specified message type (reg.Missing) could not be found in the descriptor registry.", message);
		assertTrue(rows(tree).get(0).contains("Unknown"), rows(tree).toString());
	}

	@Test
	void delimitedStreamShowsEachMessage() throws Exception {
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		// Each message is prefixed with its varint length, which is what lets the delimited viewer
		// split the two messages apart.
		outer("reg", 5).writeDelimitedTo(stream);
		outer("reg", 6).writeDelimitedTo(stream);
		List<String> rows = rows(tree("application/x-protobuf; messageType=reg.Outer; delimited=true", stream.toByteArray()));
		assertTrue(rows.contains("id | int32 | 5") && rows.contains("id | int32 | 6"), rows.toString());
	}

	@Test
	void wellKnownTypesAreDecoded() throws Exception {
		List<String> rows = rows(tree("application/x-protobuf; messageType=reg.Outer", outer("reg", 1).toByteArray()));
		assertTrue(rows.stream().anyMatch(r -> r.startsWith("any | google.protobuf.Any")), rows.toString());
		// The packed Duration's seconds field, 7, only appears as a row if the Any is unpacked.
		assertTrue(rows.stream().anyMatch(r -> r.startsWith("seconds") && r.endsWith("7")), "Any unpacked: " + rows);
		assertTrue(rows.stream().anyMatch(r -> r.startsWith("ts | google.protobuf.Timestamp | ") && r.contains("2023")), rows.toString());
		// 90 seconds is expected as 1 minute plus 30 seconds.
		assertTrue(rows.contains("dur | google.protobuf.Duration | 1 minute 30 seconds"), rows.toString());
	}

	@Test
	void editedTextIsSavedBackAndDecodesToTheNewValue() throws Exception {
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		outer("reg", 1).writeDelimitedTo(stream);
		// The request body is delimited and typed, while the plain-text response is there only to
		// complete the transaction.
		Transaction t = transaction("POST", "/pb", new String[] { "Content-Type: application/x-protobuf; messageType=reg.Outer; delimited=true" }, stream.toByteArray(),
				new String[] { "Content-Type: text/plain" }, "ok".getBytes());
		EditableTransaction et = new EditableTransaction(t);
		ComposeFrame frame = open(() -> new ComposeFrame(SELECTOR), et);
		// Index 0 is the Compose tab's first editor group, where the Protobuf Text editor lives.
		JTabbedPane editors = viewerGroups(selectTab(frame.tabbedPane, "Compose")).get(0);
		JTextComponent text = viewer(editors, "Protobuf Text", JTextComponent.class);
		edt(() -> text.setText(text.getText().replace("id: 1", "id: 42")));
		// Switching to the Text editor is the step this test relies on to commit the edited
		// Protobuf text into the request body.
		viewer(editors, "Text", JTextComponent.class);

		DynamicMessage.Builder saved = DynamicMessage.newBuilder(file("reg").findMessageTypeByName("Outer"));
		// mergeDelimitedFrom returns false when the stream is empty, so true shows that a
		// delimited message was written back.
		assertTrue(saved.mergeDelimitedFrom(new java.io.ByteArrayInputStream(et.getTransaction().getRequestBody())), "saved delimited");
		assertEquals(42, saved.getField(saved.getDescriptorForType().findFieldByName("id")));
		// Inner sets only name, so its first field value must still be "nested" after the edit.
		assertEquals("nested", ((DynamicMessage) saved.getField(saved.getDescriptorForType().findFieldByName("inner"))).getAllFields().values().iterator().next());
	}
}

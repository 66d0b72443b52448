/*
 * Opens transactions built in memory in the program's real view, compose, diff and list frames,
 * and checks what each named viewer or editor tab shows: JSON, XML, images, forms, multipart,
 * headers, compressed text, CSS, WebSocket, PDF, SOAP, JSON-RPC, a text diff and charts. Each test
 * builds bodies and headers with standard libraries or small encoders, opens a frame through the
 * shared support helpers, selects a side tab, then a viewer group and a viewer by its title, and
 * compares the rows read from it. Editor tests change a cell and then switch tabs so that the
 * editor writes back into the EditableTransaction before its body is read. The window is started
 * once before any test and shared by all.
 */
package com.xk72.charles.gui.transaction;

import static com.xk72.charles.gui.transaction.ViewerTestSupport.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import javax.imageio.ImageIO;
import javax.swing.JList;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.text.JTextComponent;

import org.jfree.chart.ChartPanel;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.xk72.charles.gui.lib.ImagePanel;
import com.xk72.charles.gui.lib.MultiImagePanel;
import com.xk72.charles.gui.lib.treetable.JTreeTable;
import com.xk72.charles.gui.transaction.diff.DiffLine;
import com.xk72.charles.gui.transaction.diff.TransactionDiffViewFrame;
import com.xk72.charles.gui.transaction.frames.ComposeFrame;
import com.xk72.charles.gui.transaction.frames.ListViewFrame;
import com.xk72.charles.gui.transaction.frames.TransactionViewFrame;
import com.xk72.charles.model.EditableTransaction;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.Transaction;
import com.xk72.proxy.websocket.WebSocketMessage;

import net.sf.image4j.codec.bmp.BMPEncoder;
import net.sf.image4j.codec.ico.ICOEncoder;

/**
 * The transaction viewers, editors, diff and charts as the main window's frames create them, with
 * the program started with its window.
 */
class TransactionViewersTest {

	@TempDir
	static Path dir;

	@BeforeAll
	static void start() throws Exception {
		startWindow(dir, null);
	}

	/**
	 * Opens a plain transaction view frame on t through the support helper; most viewer tests
	 * start here.
	 */
	static TransactionViewFrame show(Transaction t) throws Exception {
		return open(() -> new TransactionViewFrame(SELECTOR), t);
	}

	/** The header (0) or body (1) viewer group of the Request or Response tab. */
	static JTabbedPane group(TransactionViewFrame frame, String side, int which) throws Exception {
		// which indexes the viewer groups found in the tab; the tests use 0 for the header viewers
		// and 1 for the body viewers.
		return viewerGroups(selectTab(frame.tabbedPane, side)).get(which);
	}

	/**
	 * Explicit UTF-8 so that bodies do not depend on the platform's default charset.
	 */
	static byte[] utf8(String s) {
		return s.getBytes(StandardCharsets.UTF_8);
	}

	@Test
	void jsonTreeAndTextKeepKeyOrder() throws Exception {
		// The keys are out of alphabetical order so that any sorting by either viewer fails the
		// checks.
		TransactionViewFrame frame = show(response("application/json", utf8("{\"zeta\":1,\"alpha\":{\"b\":[1,2],\"a\":\"x\"},\"mid\":true}")));
		JTabbedPane body = group(frame, "Response", 1);

		JTreeTable tree = viewer(body, "JSON", JTreeTable.class);
		expandAll(tree.getTree());
		// Expanded rows come out depth first, so b and its elements sit between alpha and a, and
		// container nodes show null as their value.
		assertEquals(Arrays.asList("zeta | Integer | 1", "alpha | Object | null", "b | Array | null", "[0] | Integer | 1", "[1] | Integer | 2", "a | String | x", "mid | Boolean | true"), rows(tree));

		String text = viewer(body, "JSON Text", JTextComponent.class).getText();
		// The text view must keep the same key order and be pretty-printed over several lines.
		assertTrue(text.indexOf("\"zeta\"") < text.indexOf("\"alpha\"") && text.indexOf("\"alpha\"") < text.indexOf("\"mid\""), text);
		assertTrue(text.contains("\n"), "pretty printed: " + text);
	}

	@Test
	void xmlTreeShowsAttributesUnescapedAndTextIndented() throws Exception {
		// Both the attribute and the element text contain an escaped ampersand.
		TransactionViewFrame frame = show(response("text/xml", utf8("<?xml version=\"1.0\"?><root a=\"x&amp;y\"><child>t&amp;u</child></root>")));
		JTabbedPane body = group(frame, "Response", 1);

		JTreeTable tree = viewer(body, "XML", JTreeTable.class);
		expandAll(tree.getTree());
		List<String> rows = rows(tree);
		assertTrue(rows.get(0).startsWith("root"), rows.toString());
		// The tree shows entity-decoded values, x&y and t&u.
		assertTrue(rows.contains("a | Attribute | x&y"), rows.toString());
		assertTrue(rows.stream().anyMatch(r -> r.startsWith("child") && r.endsWith("t&u")), rows.toString());

		String text = viewer(body, "XML Text", JTextComponent.class).getText();
		// The text view keeps the escapes and puts the child on its own tab-indented line.
		assertTrue(text.contains("<root a=\"x&amp;y\">\n\t<child>t&amp;u</child>"), text);
	}

	@Test
	void imageViewerDecodesPngIcoBmpAndWebp() throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// An 8 by 6 blank image; only its width is checked.
		ImageIO.write(new BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB), "png", png);
		ImagePanel panel = viewer(group(show(response("image/png", png.toByteArray())), "Response", 1), "Image", ImagePanel.class);
		// Polls until the panel reports the width of 8 rather than reading it at once, since the
		// size may only be known once decoding has finished.
		waitFor(() -> panel.getPreferredSize().width == 8 ? Boolean.TRUE : null, "PNG decoded");

		ByteArrayOutputStream ico = new ByteArrayOutputStream();
		// An icon file holding 16 and 32 pixel images; the panel must report images and a
		// preferred width of 32, the wider one.
		ICOEncoder.write(Arrays.asList(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB), new BufferedImage(32, 32, BufferedImage.TYPE_INT_ARGB)), ico);
		MultiImagePanel icons = viewer(group(show(response("image/x-icon", ico.toByteArray())), "Response", 1), "Image", MultiImagePanel.class);
		assertTrue(icons.hasImages());
		// Sizes are read on the event dispatch thread through onEdt.
		assertEquals(32, onEdt(() -> icons.getPreferredSize().width));

		ByteArrayOutputStream bmp = new ByteArrayOutputStream();
		BMPEncoder.write(new BufferedImage(12, 5, BufferedImage.TYPE_INT_RGB), bmp);
		ImagePanel bitmap = viewer(group(show(response("image/bmp", bmp.toByteArray())), "Response", 1), "Image", ImagePanel.class);
		assertEquals(12, onEdt(() -> bitmap.getPreferredSize().width));

		// The WebP sample comes from the test classpath; getResourceAsStream returns null if it is
		// absent, so this line would then fail with a NullPointerException. Its expected width is
		// 3.
		byte[] webp = getClass().getClassLoader().getResourceAsStream("sample.webp").readAllBytes();
		ImagePanel webpPanel = viewer(group(show(response("image/webp", webp)), "Response", 1), "Image", ImagePanel.class);
		assertEquals(3, onEdt(() -> webpPanel.getPreferredSize().width));
	}

	@Test
	void formFieldsAndMultipartPartsAreListed() throws Exception {
		// Two parts separated by the boundary XyZ: a plain field with no content type or file name
		// and a file part with both, ending with --XyZ--.
		String multipart = "--XyZ\r\nContent-Disposition: form-data; name=\"field1\"\r\n\r\nvalue one\r\n--XyZ\r\n"
				+ "Content-Disposition: form-data; name=\"file\"; filename=\"a.txt\"\r\nContent-Type: text/plain\r\n\r\nfile body\r\n--XyZ--\r\n";
		// The form goes in the request and the multipart text in the response, so each body group
		// is checked on its own side.
		Transaction t = transaction("POST", "/f", new String[] { "Content-Type: application/x-www-form-urlencoded" }, utf8("a=1&b=hello+world%21"),
				new String[] { "Content-Type: multipart/form-data; boundary=XyZ" }, utf8(multipart));
		TransactionViewFrame frame = show(t);

		JTable form = viewer(group(frame, "Request", 1), "Form", JTable.class);
		// Plus signs decode to spaces and %21 to an exclamation mark.
		assertEquals(Arrays.asList("a | 1", "b | hello world!"), rows(form));

		JTreeTable parts = viewer(group(frame, "Response", 1), "Multipart", JTreeTable.class);
		// The first part has no content type or file name, so those columns read null.
		assertEquals(Arrays.asList("field1 | null | null | value one", "file | text/plain | a.txt | file body"), rows(parts));
	}

	@Test
	void headerViewersShowQueryCookiesAuthenticationAndJsonHeader() throws Exception {
		// The query is percent-decoded, the Cookie header splits at semicolons, and the Basic
		// credentials are the Base64 of "ann:secret", which the Authentication viewer splits at
		// the colon into user and password.
		Transaction t = transaction("GET", "/q?x=1&y=two%20words",
				new String[] { "Cookie: a=1; b=two", "Authorization: Basic " + Base64.getEncoder().encodeToString(utf8("ann:secret")) },
				null, new String[] { "Content-Type: text/plain", "Set-Cookie: s=9; Path=/p; HttpOnly", "X-JSON: ({\"k\":\"v\"})" }, utf8("x"));
		TransactionViewFrame frame = show(t);

		JTabbedPane request = group(frame, "Request", 0);
		assertEquals(Arrays.asList("x | 1", "y | two words"), rows(viewer(request, "Query String", JTable.class)));
		assertEquals(Arrays.asList("a | 1", "b | two"), rows(viewer(request, "Cookies", JTable.class)));
		JTreeTable auth = viewer(request, "Authentication", JTreeTable.class);
		expandAll(auth.getTree());
		List<String> authRows = rows(auth);
		assertTrue(authRows.contains("User ID | ann") && authRows.contains("Password | secret"), authRows.toString());

		JTabbedPane response = group(frame, "Response", 0);
		JTreeTable setCookies = viewer(response, "Set Cookie", JTreeTable.class);
		// Set-Cookie attributes appear as rows of their own, the bare HttpOnly flag shown as true.
		assertTrue(rows(setCookies).containsAll(Arrays.asList("s | 9", "Path | /p", "Http Only | true")), rows(setCookies).toString());
		// The X-JSON value is wrapped in parentheses, yet the viewer still parses the object
		// inside into a single key row.
		JTreeTable json = viewer(response, "JSON Header", JTreeTable.class);
		assertEquals(Arrays.asList("k | String | v"), rows(json));
	}

	@Test
	void textFamilyShowsHexCompressedAndFormattedCss() throws Exception {
		ByteArrayOutputStream gz = new ByteArrayOutputStream();
		// The stream is closed before the bytes are used so that the gzip trailer gets written.
		try (GZIPOutputStream out = new GZIPOutputStream(gz)) {
			out.write(utf8("hello compressed"));
		}
		// With Content-Encoding gzip the Text and Hex viewers show the decoded bytes, while the
		// Compressed viewer shows the raw body, which starts with the gzip magic 1f 8b and method
		// 08.
		JTabbedPane body = group(show(response("text/plain", gz.toByteArray(), "Content-Encoding: gzip")), "Response", 1);
		assertEquals("hello compressed", viewer(body, "Text", JTextComponent.class).getText());
		assertTrue(viewer(body, "Hex", JTextComponent.class).getText().startsWith("00000000  68 65 6c 6c 6f 20 63 6f 6d 70 72 65 73 73 65 64   hello compressed"));
		assertTrue(viewer(body, "Compressed", JTextComponent.class).getText().startsWith("00000000  1f 8b 08"));

		JTabbedPane css = group(show(response("text/css", utf8("body{color:red;margin:0}"))), "Response", 1);
		// The formatter puts each declaration on its own line indented by four spaces; trim drops
		// any whitespace around the result.
		assertEquals("body {\n    color: red;\n    margin: 0\n}", viewer(css, "CSS", JTextComponent.class).getText().trim());
	}

	@Test
	void webSocketMessagesAndPdfPages() throws Exception {
		// A response with no body, marked as WebSocket; the client message appears under Request
		// and the server message under Response.
		Transaction ws = response("text/plain", null);
		ws.setWebSocket(Boolean.TRUE);
		ws.addClientWebSocketMessage(new WebSocketMessage(WebSocketMessage.Source.CLIENT, new Date(), new Date(), WebSocketMessage.Type.TEXT, utf8("ping")));
		ws.addServerWebSocketMessage(new WebSocketMessage(WebSocketMessage.Source.SERVER, new Date(), new Date(), WebSocketMessage.Type.TEXT, utf8("pong")));
		TransactionViewFrame frame = show(ws);
		// Only the end of the first row is checked: type, size in bytes and payload text.
		assertTrue(rows(viewer(group(frame, "Request", 1), "WebSocket", JTable.class)).get(0).endsWith("TEXT | 4 bytes | ping"));
		assertTrue(rows(viewer(group(frame, "Response", 1), "WebSocket", JTable.class)).get(0).endsWith("TEXT | 4 bytes | pong"));

		ByteArrayOutputStream pdf = new ByteArrayOutputStream();
		// A two-page blank PDF made with PDFBox; the test waits until the viewer's panel holds any
		// page images.
		try (org.apache.pdfbox.pdmodel.PDDocument document = new org.apache.pdfbox.pdmodel.PDDocument()) {
			document.addPage(new org.apache.pdfbox.pdmodel.PDPage());
			document.addPage(new org.apache.pdfbox.pdmodel.PDPage());
			document.save(pdf);
		}
		MultiImagePanel pages = viewer(group(show(response("application/pdf", pdf.toByteArray())), "Response", 1), "PDF", MultiImagePanel.class);
		waitFor(() -> pages.hasImages() ? Boolean.TRUE : null, "PDF pages");
	}

	@Test
	void soapAndJsonRpcMethodTrees() throws Exception {
		// Shared envelope opening; the request and response each add their own method element and
		// close the body and envelope.
		String envelope = "<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body>";
		Transaction soap = transaction("POST", "/soap", new String[] { "Content-Type: text/xml", "SOAPAction: add" }, utf8(envelope + "<m:Add xmlns:m=\"urn:x\"><a>1</a></m:Add></s:Body></s:Envelope>"),
				new String[] { "Content-Type: text/xml" }, utf8(envelope + "<m:AddResponse xmlns:m=\"urn:x\"><r>3</r></m:AddResponse></s:Body></s:Envelope>"));
		JTreeTable soapTree = viewer(group(show(soap), "Response", 1), "SOAP", JTreeTable.class);
		expandAll(soapTree.getTree());
		List<String> soapRows = rows(soapTree);
		// The response tree is headed by the request's method, Add, and holds a Result element and
		// the r value 3.
		assertTrue(soapRows.get(0).startsWith("Add | Method") && soapRows.contains("Result | Element | ") && soapRows.stream().anyMatch(r -> r.startsWith("r") && r.endsWith("3")), soapRows.toString());

		// A JSON-RPC 2.0 call to sum with positional params, answered with result 3.
		Transaction rpc = transaction("POST", "/rpc", new String[] { "Content-Type: application/json" }, utf8("{\"jsonrpc\":\"2.0\",\"method\":\"sum\",\"params\":[1,2],\"id\":1}"),
				new String[] { "Content-Type: application/json" }, utf8("{\"jsonrpc\":\"2.0\",\"result\":3,\"id\":1}"));
		JTreeTable rpcTree = viewer(group(show(rpc), "Response", 1), "JSON-RPC", JTreeTable.class);
		expandAll(rpcTree.getTree());
		List<String> rpcRows = rows(rpcTree);
		// As with SOAP, the response tree starts with the request's method and lists its params,
		// where [1] is 2, beside the result.
		assertTrue(rpcRows.get(0).startsWith("sum | Method") && rpcRows.contains("[1] | Integer | 2") && rpcRows.stream().anyMatch(r -> r.startsWith("Result") && r.endsWith("3")), rpcRows.toString());
	}

	/** The compose frame's request editors, as the Compose tab shows them. */
	static JTabbedPane compose(EditableTransaction et) throws Exception {
		// Group 0 of the Compose tab holds the request editors.
		ComposeFrame frame = open(() -> new ComposeFrame(SELECTOR), et);
		return viewerGroups(selectTab(frame.tabbedPane, "Compose")).get(0);
	}

	@Test
	void editorChangeIsSavedIntoTheTransaction() throws Exception {
		EditableTransaction et = new EditableTransaction(transaction("POST", "/f", new String[] { "Content-Type: application/x-www-form-urlencoded" }, utf8("a=1&b=2"),
				new String[] { "Content-Type: text/plain" }, utf8("ok")));
		JTabbedPane editors = compose(et);
		JTable form = viewer(editors, "Form", JTable.class);
		// Row 1, column 1 is the value of field b; the ampersand must be saved as %26 or it would
		// start a new field.
		edt(() -> form.setValueAt("x&y", 1, 1));
		// leaving the editor saves it
		assertEquals("a=1&b=x%26y", viewer(editors, "Text", JTextComponent.class).getText());
		// The saved request body matches the text view exactly.
		assertEquals("a=1&b=x%26y", new String(et.getTransaction().getRequestBody(), StandardCharsets.UTF_8));
	}

	@Test
	void jsonEditorSavesKeysInTheirOrder() throws Exception {
		EditableTransaction et = new EditableTransaction(transaction("POST", "/j", new String[] { "Content-Type: application/json" }, utf8("{\"zeta\":1,\"alpha\":{\"b\":2,\"a\":3},\"mid\":4}"),
				new String[] { "Content-Type: text/plain" }, utf8("ok")));
		JTabbedPane editors = compose(et);
		JTreeTable tree = viewer(editors, "JSON", JTreeTable.class);
		// Row 0, column 2 is the value of zeta, the first key.
		edt(() -> tree.setValueAt("5", 0, 2));
		// Switching to Text saves the JSON edit before the body is read.
		viewer(editors, "Text", JTextComponent.class);
		// The saved JSON is compact and keeps the original key order, with only zeta's value
		// changed.
		assertEquals("{\"zeta\":5,\"alpha\":{\"b\":2,\"a\":3},\"mid\":4}", new String(et.getTransaction().getRequestBody(), StandardCharsets.UTF_8));
	}

	@Test
	void textDiffMarksTheChangedLine() throws Exception {
		// Three lines on each side, only the middle one different.
		Transaction left = response("text/plain", utf8("one\ntwo\nthree\n"));
		Transaction right = response("text/plain", utf8("one\n2\nthree\n"));
		TransactionDiffViewFrame frame = open(() -> new TransactionDiffViewFrame(SELECTOR), new ModelNode[] { left, right });
		JList<?> lines = viewer(viewerGroups(selectTab(frame.tabbedPane, "Response")).get(1), "Text", JList.class);
		// The list model is read on the event dispatch thread, collecting the kind of each
		// DiffLine element.
		int[] kinds = onEdt(() -> {
			int[] k = new int[lines.getModel().getSize()];
			for (int i = 0; i < k.length; i++) {
				k[i] = ((DiffLine) lines.getModel().getElementAt(i)).getKind();
			}
			return k;
		});
		// The arrays are compared as strings so that a failure message shows every kind.
		assertEquals(Arrays.toString(new int[] { DiffLine.UNCHANGED, DiffLine.CHANGED, DiffLine.UNCHANGED }), Arrays.toString(kinds));
	}

	@Test
	void chartTablesAndSummaryCountTheTransactions() throws Exception {
		// Three transactions, the middle one an image and the others HTML; each starts one second
		// after the previous one and lasts 500 ms.
		ModelNode[] nodes = new ModelNode[3];
		for (int i = 0; i < nodes.length; i++) {
			Transaction t = response(i == 1 ? "image/png" : "text/html", utf8("body" + i));
			t.setFile("/t" + i);
			t.setStartTime(new Date(1000000 + i * 1000));
			t.setEndTime(new Date(1000500 + i * 1000));
			// One flow observation per transaction, at its start time plus 100, giving the Flow
			// chart three points.
			t.getRequestFlow().recordObservation(1000100 + i * 1000, 100);
			nodes[i] = t;
		}
		ListViewFrame frame = open(() -> new ListViewFrame(SELECTOR), nodes);
		// The Summary table's first row counts all three requests.
		assertTrue(rows(viewer(frame.tabbedPane, "Summary", JTable.class)).get(0).startsWith("Requests | 3"));

		Component chart = selectTab(frame.tabbedPane, "Chart");
		JTabbedPane charts = viewerGroups(chart).get(0);
		List<String> timeline = rows(viewer(charts, "Timeline", JTable.class));
		assertEquals(4, timeline.size(), timeline.toString());
		// The timeline has one row per transaction, named by its URL, plus a last total row; the
		// total spans the first start, 1000000, to the last end, 1002500, hence 2.5s.
		assertTrue(timeline.get(0).startsWith("1 | http://127.0.0.1:80/t0") && timeline.get(3).contains("Total Duration | 2.5s"), timeline.toString());
		List<String> types = rows(viewer(charts, "Types", JTable.class));
		// The Types and Duration tables each yield three rows for these transactions.
		assertEquals(3, types.size(), types.toString());
		assertEquals(3, rows(viewer(charts, "Duration", JTable.class)).size());
		ChartPanel flow = viewer(charts, "Flow", ChartPanel.class);
		// Series 0 of the Flow dataset holds one item per recorded observation.
		assertEquals(3, onEdt(() -> flow.getChart().getXYPlot().getDataset().getItemCount(0)));
	}
}

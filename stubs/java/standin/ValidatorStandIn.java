/*
 * Runs three HTTP handlers on the loopback address. Each reads a request body, runs a small
 * rule-based checker and writes the findings in a validator reply format: GNU text lines for
 * markup, and SOAP XML for feeds and CSS. All checkers share the Finding type. When reply is given
 * the findings list, it also adds the status, error and warning headers.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Stand-in for the W3C validators (markup, feed and CSS), on 127.0.0.1. It checks what it is sent
 * and answers in the validators' reply formats:
 * <ul>
 * <li>POST /nu/?out=gnu, the page as the body: an element check (unclosed elements, stray end
 * tags, no doctype, no lang on html), answered as text/plain GNU lines
 * {@code "":L.C-L.C: error: message};</li>
 * <li>POST /feed/check.cgi, form field rawdata: well-formedness and the required RSS / Atom
 * elements, answered as SOAP 1.2 XML;</li>
 * <li>POST /css-validator/validator, multipart field text: braces and declarations, answered as
 * SOAP 1.2 XML.</li>
 * </ul>
 * Feed and CSS replies also carry the X-W3C-Validator-Status/-Errors/-Warnings headers.
 * Run: {@code java -cp "target/test-classes:target/proxy-1.0-SNAPSHOT.jar:target/lib/*" standin.ValidatorStandIn <port>}
 */
public class ValidatorStandIn {

	private static final Set<String> VOID = new HashSet<>(Arrays.asList("area", "base", "br", "col", "embed", "hr",
			"img", "input", "link", "meta", "param", "source", "track", "wbr"));
	/** Elements whose end tag HTML lets the author leave out. */
	private static final Set<String> OPTIONAL_END = new HashSet<>(Arrays.asList("html", "head", "body", "p", "li",
			"dt", "dd", "option", "optgroup", "tr", "td", "th", "thead", "tbody", "tfoot", "colgroup", "caption",
			"rt", "rp"));

	private final HttpServer server;

	public ValidatorStandIn(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/nu/", this::markup);
		server.createContext("/feed/check.cgi", this::feed);
		server.createContext("/css-validator/validator", this::css);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	/** The base address of this stand-in, e.g. http://127.0.0.1:8080 */
	public String getAddress() {
		return "http://127.0.0.1:" + getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		ValidatorStandIn standIn = new ValidatorStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		System.out.println("Validator stand-in on " + standIn.getAddress() + ": -Dcharles.validator.markup="
				+ standIn.getAddress() + "/nu/ -Dcharles.validator.feed=" + standIn.getAddress()
				+ "/feed/check.cgi -Dcharles.validator.css=" + standIn.getAddress() + "/css-validator/validator");
	}

	/** One finding: line and column (0 when unknown), and the text. */
	static final class Finding {
		final boolean error;
		final int line;
		final int col;
		final String message;

		Finding(boolean error, int line, int col, String message) {
			this.error = error;
			this.line = line;
			this.col = col;
			this.message = message;
		}
	}

	private void markup(HttpExchange exchange) throws IOException {
		String page = new String(exchange.getRequestBody().readAllBytes(), charsetOf(exchange));
		StringBuilder out = new StringBuilder();
		for (Finding f : checkMarkup(page)) {
			out.append("\"\":").append(f.line).append('.').append(f.col).append('-').append(f.line).append('.')
					.append(f.col).append(": ").append(f.error ? "error" : "info warning").append(": ")
					.append(f.message).append('\n');
		}
		reply(exchange, "text/plain; charset=utf-8", out.toString(), null);
	}

	/**
	 * Scans tags by hand rather than parsing HTML as the Nu validator does. It reports only
	 * doctype, lang, unclosed-element and stray-end-tag problems. An unclosed element without an
	 * optional end tag is reported when a later matching end tag pops it, or at the end of the
	 * page.
	 */
	static List<Finding> checkMarkup(String page) {
		List<Finding> findings = new ArrayList<>();
		Deque<Object[]> open = new ArrayDeque<>();
		boolean doctype = false;
		boolean started = false;
		int line = 1;
		int col = 1;
		int i = 0;
		while (i < page.length()) {
			char c = page.charAt(i);
			if (c == '<' && page.startsWith("<!--", i)) {
				int end = page.indexOf("-->", i);
				end = end < 0 ? page.length() : end + 3;
				int[] lc = advance(page, i, end, line, col);
				line = lc[0];
				col = lc[1];
				i = end;
			} else if (c == '<' && i + 1 < page.length() && (page.charAt(i + 1) == '!' || page.charAt(i + 1) == '?')) {
				doctype |= page.regionMatches(true, i, "<!doctype", 0, 9);
				int end = page.indexOf('>', i);
				end = end < 0 ? page.length() : end + 1;
				int[] lc = advance(page, i, end, line, col);
				line = lc[0];
				col = lc[1];
				i = end;
			} else if (c == '<' && i + 1 < page.length()
					&& (Character.isLetter(page.charAt(i + 1)) || page.charAt(i + 1) == '/')) {
				int end = page.indexOf('>', i);
				end = end < 0 ? page.length() : end + 1;
				String tag = page.substring(i + 1, Math.max(i + 1, end - 1));
				boolean close = tag.startsWith("/");
				String name = tag.substring(close ? 1 : 0).split("[\\s/>]", 2)[0].toLowerCase();
				if (close) {
					boolean found = false;
					for (Object[] e : open) {
						found |= e[0].equals(name);
					}
					if (!found) {
						findings.add(new Finding(true, line, col, "Stray end tag \u201c" + name + "\u201d."));
					} else {
						Object[] e;
						while (!(e = open.pop())[0].equals(name)) {
							if (!OPTIONAL_END.contains(e[0])) {
								findings.add(new Finding(true, (Integer) e[1], (Integer) e[2],
										"Unclosed element \u201c" + e[0] + "\u201d."));
							}
						}
					}
				} else {
					if (!doctype && !started) {
						findings.add(new Finding(true, line, col,
								"Start tag seen without seeing a doctype first. Expected \u201c<!DOCTYPE html>\u201d."));
					}
					started = true;
					if (name.equals("html") && !tag.toLowerCase().matches("(?s).*\\slang\\s*=.*")) {
						findings.add(new Finding(false, line, col,
								"Consider adding a \u201clang\u201d attribute to the \u201chtml\u201d start tag to declare the language of this document."));
					}
					if (!VOID.contains(name) && !tag.endsWith("/")) {
						open.push(new Object[] { name, line, col });
						if (name.equals("script") || name.equals("style")) {
							int close2 = page.toLowerCase().indexOf("</" + name, end);
							end = close2 < 0 ? page.length() : close2;
						}
					}
				}
				int[] lc = advance(page, i, end, line, col);
				line = lc[0];
				col = lc[1];
				i = end;
			} else {
				int[] lc = advance(page, i, i + 1, line, col);
				line = lc[0];
				col = lc[1];
				i++;
			}
		}
		while (!open.isEmpty()) {
			Object[] e = open.removeLast();
			if (!OPTIONAL_END.contains(e[0])) {
				findings.add(new Finding(true, (Integer) e[1], (Integer) e[2], "Unclosed element \u201c" + e[0] + "\u201d."));
			}
		}
		return findings;
	}

	private static int[] advance(String text, int from, int to, int line, int col) {
		for (int i = from; i < to; i++) {
			if (text.charAt(i) == '\n') {
				line++;
				col = 1;
			} else {
				col++;
			}
		}
		return new int[] { line, col };
	}

	private void feed(HttpExchange exchange) throws IOException {
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
		String rawdata = formFields(body, charsetOf(exchange)).getOrDefault("rawdata", "");
		List<Finding> findings = checkFeed(rawdata);
		StringBuilder errors = new StringBuilder();
		StringBuilder warnings = new StringBuilder();
		for (Finding f : findings) {
			String tag = f.error ? "error" : "warning";
			(f.error ? errors : warnings).append("<").append(tag).append("><level>").append(tag)
					.append("</level><line>").append(f.line).append("</line><column>").append(f.col)
					.append("</column><text>").append(escape(f.message)).append("</text></").append(tag).append(">\n");
		}
		int errorCount = count(findings, true);
		int warningCount = findings.size() - errorCount;
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<env:Envelope xmlns:env=\"http://www.w3.org/2003/05/soap-envelope\">\n<env:Body>\n"
				+ "<m:feedvalidationresponse xmlns:m=\"http://www.w3.org/2005/10/feed-validator\">\n"
				+ "<m:validity>" + (errorCount == 0) + "</m:validity>\n"
				+ "<m:errors><m:errorcount>" + errorCount + "</m:errorcount><m:errorlist>\n" + errors
				+ "</m:errorlist></m:errors>\n"
				+ "<m:warnings><m:warningcount>" + warningCount + "</m:warningcount><m:warninglist>\n" + warnings
				+ "</m:warninglist></m:warnings>\n"
				+ "</m:feedvalidationresponse>\n</env:Body>\n</env:Envelope>\n";
		reply(exchange, "application/soap+xml; charset=utf-8", xml, findings);
	}

	/**
	 * Checks only well-formedness, the root element name and the required children of an RSS
	 * channel or Atom feed. The W3C feed validator also checks element values such as dates and
	 * many more elements.
	 */
	static List<Finding> checkFeed(String feed) {
		List<Finding> findings = new ArrayList<>();
		// element path -> children seen, with the position of each element
		Deque<Object[]> stack = new ArrayDeque<>();
		DefaultHandler handler = new DefaultHandler() {
			Locator locator;

			@Override
			public void setDocumentLocator(Locator locator) {
				this.locator = locator;
			}

			@Override
			public void startElement(String uri, String localName, String qName, Attributes attributes) {
				if (!stack.isEmpty()) {
					((Set<String>) stack.peek()[1]).add(qName);
				}
				if (stack.isEmpty() && !qName.equals("rss") && !qName.equals("feed")) {
					findings.add(new Finding(true, locator.getLineNumber(), locator.getColumnNumber(),
							"Unrecognized feed format: root element \u201c" + qName + "\u201d"));
				}
				stack.push(new Object[] { qName, new HashSet<String>(), locator.getLineNumber(), locator.getColumnNumber() });
			}

			@Override
			public void endElement(String uri, String localName, String qName) {
				Object[] e = stack.pop();
				Set<String> children = (Set<String>) e[1];
				List<String> required = qName.equals("channel") && stack.size() == 1 && stack.peek()[0].equals("rss")
						? Arrays.asList("title", "link", "description")
						: qName.equals("feed") && stack.isEmpty() ? Arrays.asList("id", "title", "updated") : List.of();
				for (String r : required) {
					if (!children.contains(r)) {
						findings.add(new Finding(true, (Integer) e[2], (Integer) e[3], "Missing " + qName + " element: " + r));
					}
				}
				// Only the presence of an atom:link child is checked, not its rel value, and this
				// check applies to any channel element.
				if (qName.equals("channel") && !children.contains("atom:link")) {
					findings.add(new Finding(false, (Integer) e[2], (Integer) e[3],
							"Missing atom:link with rel=\"self\""));
				}
			}
		};
		try {
			SAXParserFactory.newInstance().newSAXParser().parse(new InputSource(new StringReader(feed)), handler);
		} catch (SAXParseException e) {
			findings.add(new Finding(true, e.getLineNumber(), e.getColumnNumber(), "XML parsing error: " + e.getMessage()));
		} catch (Exception e) {
			findings.add(new Finding(true, 0, 0, "XML parsing error: " + e));
		}
		return findings;
	}

	private void css(HttpExchange exchange) throws IOException {
		byte[] body = exchange.getRequestBody().readAllBytes();
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		String text = multipartFields(body, type).getOrDefault("text", "");
		List<Finding> findings = checkCss(text);
		StringBuilder errors = new StringBuilder();
		StringBuilder warnings = new StringBuilder();
		for (Finding f : findings) {
			String tag = f.error ? "error" : "warning";
			(f.error ? errors : warnings).append("<m:").append(tag).append("><m:line>").append(f.line)
					.append("</m:line><m:message>").append(escape(f.message)).append("</m:message></m:").append(tag)
					.append(">\n");
		}
		int errorCount = count(findings, true);
		int warningCount = findings.size() - errorCount;
		String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
				+ "<env:Envelope xmlns:env=\"http://www.w3.org/2003/05/soap-envelope\">\n<env:Body>\n"
				+ "<m:cssvalidationresponse xmlns:m=\"http://www.w3.org/2005/07/css-validator\">\n"
				+ "<m:csslevel>css3</m:csslevel>\n<m:validity>" + (errorCount == 0) + "</m:validity>\n<m:result>\n"
				+ "<m:errors xml:lang=\"en\"><m:errorcount>" + errorCount + "</m:errorcount><m:errorlist>\n" + errors
				+ "</m:errorlist></m:errors>\n"
				+ "<m:warnings xml:lang=\"en\"><m:warningcount>" + warningCount + "</m:warningcount><m:warninglist>\n"
				+ warnings + "</m:warninglist></m:warnings>\n"
				+ "</m:result>\n</m:cssvalidationresponse>\n</env:Body>\n</env:Envelope>\n";
		reply(exchange, "application/soap+xml; charset=utf-8", xml, findings);
	}

	/**
	 * Accepts any property name that fits the identifier pattern and any non-empty value. The W3C
	 * CSS validator checks both against known CSS properties and grammar. Columns are always
	 * reported as 0 here.
	 */
	static List<Finding> checkCss(String css) {
		List<Finding> findings = new ArrayList<>();
		String text = java.util.regex.Pattern.compile("(?s)/\\*.*?\\*/").matcher(css).replaceAll(m -> m.group().replaceAll("[^\n]", " "));
		int depth = 0;
		int line = 1;
		int start = 0;
		int startLine = 1;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '{') {
				depth++;
				start = i + 1;
				startLine = line;
			} else if (c == ';' || c == '}') {
				if (depth > 0) {
					String decl = text.substring(start, i);
					int declLine = startLine + (int) decl.chars().takeWhile(Character::isWhitespace).filter(ch -> ch == '\n').count();
					decl = decl.trim();
					if (!decl.isEmpty()) {
						int colon = decl.indexOf(':');
						String property = colon < 0 ? decl : decl.substring(0, colon).trim();
						if (colon < 0 || decl.substring(colon + 1).trim().isEmpty()) {
							findings.add(new Finding(true, declLine, 0, "Parse Error " + decl));
						} else if (!property.matches("-?[a-zA-Z][a-zA-Z0-9-]*")) {
							findings.add(new Finding(true, declLine, 0, "Property \u201c" + property + "\u201d doesn't exist"));
						} else if (property.startsWith("-")) {
							findings.add(new Finding(false, declLine, 0, "\u201c" + property + "\u201d is an unknown vendor extension"));
						}
					}
				} else if (c == '}') {
					findings.add(new Finding(true, line, 0, "Parse Error: unexpected \u201c}\u201d"));
				}
				if (c == '}' && depth > 0) {
					depth--;
				}
				start = i + 1;
				startLine = line;
			}
			if (c == '\n') {
				line++;
			}
		}
		if (depth > 0) {
			findings.add(new Finding(true, line, 0, "Unexpected end of file"));
		}
		return findings;
	}

	private static int count(List<Finding> findings, boolean error) {
		int n = 0;
		for (Finding f : findings) {
			n += f.error == error ? 1 : 0;
		}
		return n;
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static String charsetOf(HttpExchange exchange) {
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		int i = type == null ? -1 : type.toLowerCase().indexOf("charset=");
		return i < 0 ? "UTF-8" : type.substring(i + 8).split("[;\\s]")[0].replace("\"", "");
	}

	static Map<String, String> formFields(String body, String charset) throws IOException {
		Map<String, String> fields = new HashMap<>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				fields.put(URLDecoder.decode(pair.substring(0, eq), charset), URLDecoder.decode(pair.substring(eq + 1), charset));
			}
		}
		return fields;
	}

	static Map<String, String> multipartFields(byte[] body, String contentType) {
		Map<String, String> fields = new HashMap<>();
		int b = contentType == null ? -1 : contentType.indexOf("boundary=");
		if (b < 0) {
			return fields;
		}
		String boundary = "--" + contentType.substring(b + 9).split(";")[0].replace("\"", "").trim();
		String text = new String(body, StandardCharsets.UTF_8);
		for (String part : text.split(java.util.regex.Pattern.quote(boundary))) {
			int headerEnd = part.indexOf("\r\n\r\n");
			java.util.regex.Matcher name = java.util.regex.Pattern.compile("name=\"([^\"]*)\"").matcher(part);
			if (headerEnd > 0 && name.find() && name.start() < headerEnd) {
				String value = part.substring(headerEnd + 4);
				fields.put(name.group(1), value.endsWith("\r\n") ? value.substring(0, value.length() - 2) : value);
			}
		}
		return fields;
	}

	private static void reply(HttpExchange exchange, String type, String text, List<Finding> counted) throws IOException {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().add("Content-Type", type);
		if (counted != null) {
			int errors = count(counted, true);
			exchange.getResponseHeaders().add("X-W3C-Validator-Status", errors == 0 ? "Valid" : "Invalid");
			exchange.getResponseHeaders().add("X-W3C-Validator-Errors", String.valueOf(errors));
			exchange.getResponseHeaders().add("X-W3C-Validator-Warnings", String.valueOf(counted.size() - errors));
		}
		exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
		if (bytes.length > 0) {
			exchange.getResponseBody().write(bytes);
		}
		exchange.close();
	}
}

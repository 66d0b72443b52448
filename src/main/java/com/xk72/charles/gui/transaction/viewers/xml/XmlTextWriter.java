/*
 * Rebuilds XML text from SAX and lexical events, with one tab of indentation per open element, for
 * display by XmlTextViewer. A start tag is left without its closing '>' until the next event shows
 * whether the element has content. An empty element therefore becomes "<a />", while one with
 * content gets a separate end tag. Outside CDATA, character data is trimmed and joined with single
 * spaces; inside CDATA its spacing is kept. Comments inside the DTD are dropped, and entity start
 * and end events add nothing. The finished text is read from output after parsing.
 */
package com.xk72.charles.gui.transaction.viewers.xml;

import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.ext.LexicalHandler;
import org.xml.sax.helpers.DefaultHandler;

class XmlTextWriter extends DefaultHandler implements LexicalHandler {

	/**
	 * Accumulates the formatted text, which the viewer reads directly once parse returns.
	 */
	StringBuffer output = new StringBuffer();
	/**
	 * Holds one entry per open element, and its size is the indent depth. Every pushed value is
	 * FALSE, so each pop leaves tagOpen false.
	 */
	private final Stack<Boolean> openElements = new Stack<Boolean>();
	/**
	 * True while the last start tag still lacks its closing '>'.
	 */
	private boolean tagOpen;
	/**
	 * Set when the previous text chunk ended in whitespace, so the next chunk is preceded by one
	 * space even if it starts with a non-space character.
	 */
	private boolean lastCharWasSpace;
	/**
	 * Set when the current element holds non-blank text. The end tag then follows the text on the
	 * same line instead of starting a new indented line.
	 */
	private boolean hasText;
	private boolean inDtd = false;
	private boolean inCdata = false;
	
	final XmlTextViewer owner;

	XmlTextWriter(XmlTextViewer xmlTextViewer) {
		super();
		this.owner = xmlTextViewer;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.xml.sax.helpers.DefaultHandler#startDocument()
	 */
	@Override
	public void startDocument() throws SAXException {
		super.startDocument();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.xml.sax.helpers.DefaultHandler#endDocument()
	 */
	@Override
	public void endDocument() throws SAXException {
		super.endDocument();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.xml.sax.helpers.DefaultHandler#startElement(java.lang.String,
	 * java.lang.String, java.lang.String, org.xml.sax.Attributes)
	 */
	@Override
	public void startElement(final String uri, final String localName, final String qName, final Attributes attributes) {
		// Closing a pending tag first gives the parent a plain '>' before the child's new line.
		closeOpenTag();
		if (output.length() > 0) {
			output.append('\n');
		}
		appendIndent();
		// Pushed after the indent is written, so the tag sits at its parent's depth while its
		// content lines go one tab deeper.
		openElements.push(Boolean.FALSE);
		output.append("<");
		output.append(qName);
		for (int i = 0; i < attributes.getLength(); i++) {
			output.append(" ");
			output.append(attributes.getQName(i));
			output.append("=\"");
			output.append(attributes.getValue(i));
			output.append("\"");
		}
		tagOpen = true;
		lastCharWasSpace = false;
		hasText = false;
	}

	private void appendIndent() {
		for (final Boolean boolean1 : openElements) {
			output.append('\t');
		}
	}

	/**
	 * Copies the text and, after each newline, writes the current indent and skips the leading
	 * whitespace of the next line. For example, "a\n   b" at depth 2 becomes "a", a newline, two
	 * tabs, then "b".
	 */
	private void appendIndented(final String value) {
		int i = 0;
		int next = value.indexOf((int) '\n');
		while (next != -1) {
			output.append(value.substring(i, next));
			output.append('\n');
			appendIndent();
			i = next + 1;
			while (i < value.length() && Character.isWhitespace(value.charAt(i))) {
				i++;
			}
			next = value.indexOf((int) '\n', i);
		}
		output.append(value.substring(i));
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.xml.sax.helpers.DefaultHandler#endElement(java.lang.String,
	 * java.lang.String, java.lang.String)
	 */
	@Override
	public void endElement(final String uri, final String localName, final String qName) {
		// For "<a/>", tagOpen is still true here, so " />" is appended. For "<a><b/></a>", the end
		// of b resets tagOpen to false, so "</a>" goes on a new line at a's depth, since the pop
		// has already reduced the indent.
		final boolean wasOpen = tagOpen;
		if (!openElements.isEmpty()) {
			tagOpen = openElements.pop().booleanValue();
		}
		if (!wasOpen) {
			// Elements holding text close inline, as in "<n>42</n>".
			if (!hasText) {
				output.append('\n');
				appendIndent();
			}
			output.append("</");
			output.append(qName);
			output.append(">");
		} else {
			output.append(" />");
		}
		lastCharWasSpace = false;
		hasText = false;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.xml.sax.helpers.DefaultHandler#processingInstruction(java.lang.String
	 * , java.lang.String)
	 */
	@Override
	public void processingInstruction(final String target, final String data) {
		// A processing instruction starts a new line but is not indented.
		if (output.length() > 0) {
			output.append('\n');
		}
		output.append("<?" + target + " " + (data != null ? data : "") + "?>");
	}

	private void closeOpenTag() {
		if (tagOpen) {
			output.append(">");
			tagOpen = false;
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.xml.sax.helpers.DefaultHandler#characters(char[], int, int)
	 */
	@Override
	public void characters(final char[] ch, final int start, final int length) {
		// Even a whitespace-only chunk closes a pending tag, so an element holding only whitespace
		// gets a separate end tag rather than " />".
		final String text = new String(ch, start, length);
		if (text.length() != 0) {
			closeOpenTag();
			// A single space stands in for leading whitespace, or for whitespace that ended the
			// previous chunk, because the parser may split one run of text across several calls.
			if (lastCharWasSpace || text.charAt(0) <= ' ') {
				output.append(' ');
			}
			if (!inCdata) {
				final String trimmed = text.trim();
				appendIndented(trimmed);
				// Outside CDATA the chunk is trimmed, and the trailing-whitespace flag carries the
				// gap over to the next chunk.
				lastCharWasSpace = text.length() > 0 && text.charAt(text.length() - 1) <= ' ';
				hasText |= trimmed.length() > 0;
			} else {
				// CDATA keeps its spacing except for leading whitespace on continuation lines,
				// which is replaced by the indent. It does not set hasText.
				appendIndented(text);
				lastCharWasSpace = false;
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.xml.sax.helpers.DefaultHandler#ignorableWhitespace(char[], int,
	 * int)
	 */
	@Override
	public void ignorableWhitespace(final char[] ch, final int start, final int length) {
		// ignored
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.xml.sax.ext.LexicalHandler#comment(char[], int, int)
	 */
	@Override
	public void comment(final char[] ch, final int start, final int length) {
		// Comments inside the DTD are skipped, since the DOCTYPE is written as one line without
		// its internal subset.
		if (!inDtd) {
			closeOpenTag();
			if (output.length() > 0) {
				output.append('\n');
			}
			appendIndent();
			output.append("<!--");
			appendIndented(new String(ch, start, length));
			output.append("-->");
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.xml.sax.ext.LexicalHandler#endCDATA()
	 */
	@Override
	public void endCDATA() {
		output.append("]]>");
		inCdata = false;
		// Clearing hasText puts the end tag of an element that held CDATA on a new line after
		// "]]>".
		hasText = false;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.xml.sax.ext.LexicalHandler#endDTD()
	 */
	@Override
	public void endDTD() {
		inDtd = false;
		hasText = false;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.xml.sax.ext.LexicalHandler#endEntity(java.lang.String)
	 */
	@Override
	public void endEntity(final String name) {
		// ignored
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.xml.sax.ext.LexicalHandler#startCDATA()
	 */
	@Override
	public void startCDATA() {
		closeOpenTag();
		if (output.length() > 0) {
			output.append('\n');
		}
		appendIndent();
		output.append("<![CDATA[");
		inCdata = true;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.xml.sax.ext.LexicalHandler#startDTD(java.lang.String,
	 * java.lang.String, java.lang.String)
	 */
	@Override
	public void startDTD(final String name, final String publicId, final String systemId) {
		// Writes the name, then PUBLIC with the public id, or SYSTEM, followed by the quoted
		// system id when present. For example, a public id "p" and system id "s" give <!DOCTYPE
		// root PUBLIC "p" "s">.
		output.append("<!DOCTYPE ");
		output.append(name);
		if (publicId != null) {
			output.append(" PUBLIC \"");
			output.append(publicId);
			output.append("\"");
		} else if (systemId != null) {
			output.append(" SYSTEM");
		}
		if (systemId != null) {
			output.append(" \"");
			output.append(systemId);
			output.append("\"");
		}
		output.append(">");
		inDtd = true;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.xml.sax.ext.LexicalHandler#startEntity(java.lang.String)
	 */
	@Override
	public void startEntity(final String name) {
		// ignored
	}
}

package com.xk72.lib;

import com.xk72.util.XmlUtils;

import java.io.PrintWriter;
import java.util.ArrayDeque;
import java.util.Base64;
import java.util.Deque;

/**
 * Writes an XML document element by element. Attributes follow startElement until content or a
 * child element is written; a null attribute value writes no attribute. Text written with
 * writeContent is kept exactly (a CDATA section), text written with writeText is escaped.
 */
public class XMLPrintWriter {

    private final PrintWriter out;
    private final Deque<String> elements = new ArrayDeque<String>();
    private boolean prettyPrint;
    private boolean omitXmlDeclaration;
    private String docTypeName;
    private String docTypeSystemId;
    /**
     * True while "<name" has been written without its ">", so attributes can still be added.
     */
    private boolean startTagOpen;
    /** Whether the innermost open element has child elements, for indenting its end tag. */
    private boolean hasChildElements;
    /**
     * Holds each parent's hasChildElements while its child is open. It is pushed and popped
     * together with elements.
     */
    private final Deque<Boolean> childElementStates = new ArrayDeque<Boolean>();

    public XMLPrintWriter(PrintWriter out) {
        this.out = out;
    }

    public void setPrettyPrint(boolean prettyPrint) {
        this.prettyPrint = prettyPrint;
    }

    public void setOmitXmlDeclaration(boolean omitXmlDeclaration) {
        this.omitXmlDeclaration = omitXmlDeclaration;
    }

    /**
     * Written before the root element.
     */
    public void setDocType(String name, String systemId) {
        this.docTypeName = name;
        this.docTypeSystemId = systemId;
    }

    public void startDocument() {
        if (!omitXmlDeclaration) {
            out.print("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
            newLine();
        }
    }

    public void startElement(String name) {
        closeStartTag();
        if (elements.isEmpty()) {
            if (docTypeName != null) {
                // Written only before the first element, when no element is open.
                out.print("<!DOCTYPE " + docTypeName + " SYSTEM \"" + escape(docTypeSystemId, true) + "\">");
                newLine();
            }
        } else {
            // Marks the parent so that, with pretty printing, its end tag goes on its own line.
            hasChildElements = true;
            if (prettyPrint) {
                newLine();
                indent(elements.size());
            }
        }
        out.print('<');
        out.print(name);
        elements.push(name);
        childElementStates.push(hasChildElements);
        hasChildElements = false;
        startTagOpen = true;
    }

    /**
     * Must follow startElement directly. After any content the start tag is closed and the
     * attribute would land in the text.
     */
    public void attribute(String name, Object value) {
        if (value != null) {
            out.print(' ');
            out.print(name);
            out.print("=\"");
            out.print(escape(value.toString(), true));
            out.print('"');
        }
    }

    public void writeText(String text) {
        closeStartTag();
        if (text != null) {
            out.print(escape(text, false));
        }
    }

    public void writeContent(String content) {
        closeStartTag();
        if (content != null) {
            out.print("<![CDATA[");
            // A "]]>" in the text would end the section early, so it is split across two sections.
            // "a]]>b" becomes "<![CDATA[a]]]]><![CDATA[>b]]>".
            out.print(content.replace("]]>", "]]]]><![CDATA[>"));
            out.print("]]>");
        }
    }

    public void writeBase64(byte[] bytes) {
        closeStartTag();
        if (bytes != null) {
            out.print(Base64.getEncoder().encodeToString(bytes));
        }
    }

    public void endElement() {
        // pop throws NoSuchElementException when no element is open.
        String name = elements.pop();
        if (startTagOpen) {
            // An element with nothing written inside becomes an empty tag such as "<a/>".
            out.print("/>");
            startTagOpen = false;
        } else {
            // Elements with only text keep their end tag on the same line, so no whitespace is
            // added to their text.
            if (prettyPrint && hasChildElements) {
                newLine();
                indent(elements.size());
            }
            out.print("</");
            out.print(name);
            out.print('>');
        }
        // Restores the parent's state saved at startElement.
        hasChildElements = childElementStates.pop();
    }

    /**
     * Ends the elements still open and flushes the writer.
     */
    public void finish() {
        while (!elements.isEmpty()) {
            endElement();
        }
        newLine();
        out.flush();
    }

    private void closeStartTag() {
        if (startTagOpen) {
            out.print('>');
            startTagOpen = false;
        }
    }

    private void newLine() {
        out.print('\n');
    }

    private void indent(int depth) {
        for (int i = 0; i < depth; i++) {
            out.print("  ");
        }
    }

    /**
     * In attributes, line breaks and tabs are written as character references so that they are
     * read back unchanged.
     */
    private static String escape(String s, boolean attribute) {
        s = XmlUtils.escapeXml(s);
        return attribute ? s.replace("\n", "&#10;").replace("\r", "&#13;").replace("\t", "&#9;") : s;
    }
}

/*
 * Parses a transaction body part into a DOM Document, then reverses the ampersand doubling that
 * startAsyncLoad applies before parsing. loadContent returns null when the part has no body.
 * Otherwise it parses with a non-validating, non-coalescing parser whose entity resolver returns
 * empty content. normalizeDocument then walks the tree: it removes whitespace-only text and
 * unescapes text, CDATA and attribute values. Only after that walk does the DOM's own normalize
 * run.
 */
package com.xk72.charles.gui.transaction.viewers.xml;

import com.xk72.charles.model.Transaction;
import com.xk72.util.Strings;
import com.xk72.util.XmlUtils;

import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Attr;
import org.w3c.dom.CDATASection;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.SAXException;

public abstract class AbstractXmlDocumentLoader extends AbstractXmlViewer {
    protected void normalizeDocument(Document document) {
        normalizeChildren(document);
        // This runs after the custom pass, so Text nodes that are now adjacent get merged and
        // empty ones are dropped.
        document.normalize();
    }

    protected void normalizeChildren(Node parentNode) {
        NodeList childNodes = parentNode.getChildNodes();
        // The child list is live, so removing an item shifts later indexes. Walking backwards
        // means a removal never skips a child still to be visited. Example: with [space, element,
        // space], index 2 is removed first and indexes 0 and 1 stay valid.
        for (int i = childNodes.getLength() - 1; i >= 0; i--) {
            normalizeChild(parentNode, childNodes.item(i));
        }
    }

    protected void normalizeChild(Node parentNode, Node childNode) {
        // Whitespace-only text is dropped; other text has the body-wide "&" to "&amp;" rewrite
        // from startAsyncLoad undone.
        if (childNode instanceof Text) {
            String data = ((Text)childNode).getData();
            // trim drops every character up to U+0020, so text made only of spaces, tabs and
            // newlines counts as empty here.
            if (data.trim().length() == 0) {
                parentNode.removeChild(childNode);
            } else if (childNode instanceof CDATASection) {
                // CDATA content was not entity-decoded by the parser, so only the "&amp;" added
                // before parsing is reverted.
                String unescaped = Strings.replace(data, "&amp;", "&");
                ((CDATASection)childNode).setData(unescaped);
            } else {
                // The parser decoded only the added &amp;. Any entity that was in the original
                // body, such as &lt;, is therefore still literal text at this point, and this call
                // decodes it.
                String unescaped = XmlUtils.unescapeXml(data);;
                ((Text)childNode).setData(unescaped);
            }
        } else if (childNode instanceof Element) {
            // Attribute values had the same "&" rewrite, and the parser decoded it only once.
            NamedNodeMap attributes = childNode.getAttributes();
            for (int i = 0; i < attributes.getLength(); i++) {
                Attr attribute = (Attr) attributes.item(i);
                attribute.setValue(XmlUtils.unescapeXml(attribute.getValue()));
            }
            // The element's attributes are fixed before its subtree, and the recursion reaches
            // every nested element.
            normalizeChildren(childNode);
        }
    }

    protected Document loadContent(Transaction transaction, int part) throws IOException, ParserConfigurationException, SAXException {
        Document document;
        // A part with no body gives null rather than an empty document. Callers must check for it.
        if (!hasBody(transaction, part)) {
            document = null;
        } else {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Non-coalescing keeps CDATA sections as separate CDATASection nodes. That lets
            // normalizeChild give them the lighter &amp;-only revert.
            factory.setCoalescing(false);
            factory.setValidating(false);
            DocumentBuilder builder = factory.newDocumentBuilder();
            // Every external DTD or entity lookup gets empty content, so parsing reads nothing
            // from the URLs declared in the document.
            builder.setEntityResolver(new EmptyEntityResolver());
            // startAsyncLoad supplies the decoded text, with every & doubled. normalizeDocument
            // must follow, or every entity stays escaped once too often.
            document = builder.parse(startAsyncLoad(transaction, part));
            normalizeDocument(document);
        }

        return document;
    }
}

/*
 * Collects the text directly inside each element and passes it to the owner's element handler when
 * the element ends. Each start tag saves the enclosing element's buffer and space flag on a stack,
 * so a child's text never mixes into its parent's. Plain character runs are trimmed and joined by
 * single spaces, while CDATA text is kept as it is.
 */
package com.xk72.lib;

import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.ext.LexicalHandler;
import org.xml.sax.helpers.DefaultHandler;

class XmlTextCollector extends DefaultHandler implements LexicalHandler {
    private final Stack<SavedTextState> elementStack = new Stack<SavedTextState>();

    private StringBuffer text;
    private boolean inCdata;
    private boolean pendingSpace;
    final XmlReader owner;

    XmlTextCollector(XmlReader owner) {
        this.owner = owner;
    }

    public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
        // push the current text string and restart collection with a new one
        elementStack.push(new SavedTextState(text, pendingSpace));
        text = new StringBuffer();
        owner.handler.elementStarted(namespaceURI, localName, qName, atts);
        // Cleared so whitespace seen before this start tag is not added to the child's text.
        pendingSpace = false;
    }

    public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
        owner.handler.elementEnded(namespaceURI, localName, qName, text.toString());
        // Restoring the parent's state lets its text continue after the child, with any whitespace
        // seen before the child still pending.
        SavedTextState state = elementStack.pop();
        text = state.savedText;
        pendingSpace = state.savedSpace;
    }

    public void characters(char[] ch, int start, int length) {
        String newChars = new String(ch, start, length);
        if (newChars.length() != 0) {
            // Example: runs "a " then "b" give "a b", because the first run's trailing space sets
            // pendingSpace; a run starting with whitespace also adds one space, even at the start
            // of the text.
            if (pendingSpace || newChars.charAt(0) <= ' ') text.append(' ');
            if (!inCdata) {
                // always trim any character data (not CDATA)
                text.append(newChars.trim());
                pendingSpace = ((newChars.length() > 0) && (newChars.charAt(newChars.length() - 1) <= ' '));
            } else {
                text.append(newChars);
                pendingSpace = false;
            }
        }
    }

    public void startCDATA() {
        inCdata = true;
    }

    public void endCDATA() {
        inCdata = false;
    }

    public void startDTD(String name, String publicId, String systemId) {
        // ignored
    }

    public void endDTD() {
        // ignored
    }

    public void startEntity(String name) {
        // ignored
    }

    public void endEntity(String name) {
        // ignored
    }

    public void comment(char[] ch, int start, int length) {
        // ignored
    }
}

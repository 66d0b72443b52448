package com.xk72.lib;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Callback for each element; elements are nested, so starts and ends arrive in matching pairs.
 */
public interface XmlElementHandler {
    /**
     * Catches an element having been started.
     */
    public void elementStarted(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException;

    /**
     * Catches an element having been ended -- after all of its child contents have been detected.
     *
     * @param text the text collected directly inside this element, including any CDATA sections.
     */
    public void elementEnded(String namespaceURI, String localName, String qName, String text) throws SAXException;
}

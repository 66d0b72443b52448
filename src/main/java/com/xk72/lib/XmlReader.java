package com.xk72.lib;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Parses a document with SAX and hands each element, with the text directly inside it, to an
 * XmlElementHandler. DTDs named by the document are looked up on the class path.
 */
public class XmlReader {

    final XmlElementHandler handler;
    private boolean namespaceAware;

    public XmlReader(XmlElementHandler handler) {
        this.handler = handler;
    }

    public void setNamespaceAware(boolean namespaceAware) {
        this.namespaceAware = namespaceAware;
    }

    public void parse(InputSource source) throws IOException, SAXException {
        // A new factory is made on each parse, so the namespace setting in force at the call
        // applies.
        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setNamespaceAware(namespaceAware);
        XMLReader reader;
        try {
            reader = factory.newSAXParser().getXMLReader();
        } catch (ParserConfigurationException e) {
            // Configuration failures surface as SAXException, so callers handle one exception type
            // for every parse failure.
            throw new SAXException(e);
        }

        XmlTextCollector collector = new XmlTextCollector(this);
        reader.setContentHandler(collector);
        reader.setErrorHandler(collector);
        // Registers the collector for lexical events such as comments and CDATA bounds as well; a
        // parser that does not recognise this property throws SAXNotRecognizedException.
        reader.setProperty("http://xml.org/sax/properties/lexical-handler", collector);
        reader.setEntityResolver(new ClasspathEntityResolver(this));
        reader.parse(source);
    }
}

/*
 * Parses an XML validator reply with XmlMessageHandler, which writes into this parser's error and
 * warning lists.
 */
package com.xk72.charles.validator;

import com.xk72.lib.XmlReader;

import java.io.IOException;
import java.io.StringReader;
import java.net.URL;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class XmlResultParser extends ValidationResultParser {
	@Override
	public void parse(URL url, String s) throws ValidatorException, IOException {
		final XmlReader xmlReader = new XmlReader(new XmlMessageHandler(this));
		xmlReader.setNamespaceAware(true);
		final InputSource inputSource = new InputSource(new StringReader(s));
		// The validator URL serves as the document's system id.
		inputSource.setSystemId(url.toString());
		try {
			xmlReader.parse(inputSource);
		} catch (SAXException ex) {
			// SAX failures become ValidatorException; I/O errors pass through unchanged.
			throw new ValidatorException(ex);
		}
	}
}

/*
 * Loads a session XML file into a Session by streaming it through XmlReader with an
 * XmlSessionHandler. Transactions are appended to the session passed in, or to a new one when that
 * is null. The file is decoded as UTF-8, and any SAXException is rethrown as an IOException.
 */
package com.xk72.charles.export;

import com.xk72.charles.model.Session;
import com.xk72.lib.XmlReader;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class XmlSessionImporter extends LenientParser {

    @Override
    public Session importSession(File file, Session session) throws IOException {
        if (session == null) {
            session = new Session();
        }

        XmlSessionHandler handler = new XmlSessionHandler(this, session);
        XmlReader reader = new XmlReader(handler);
        reader.setNamespaceAware(true); // enable XML namespaces

        try {
            reader.parse(new InputSource(new InputStreamReader(new FileInputStream(file), "UTF-8")));
        } catch (SAXException e) {
            throw new IOException(e);
        }

        return session;
    }

}

package com.xk72.lib;

import java.io.InputStream;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

class ClasspathEntityResolver implements EntityResolver {
    final XmlReader owner;

    ClasspathEntityResolver(XmlReader owner) {
        this.owner = owner;
    }

    public InputSource resolveEntity(String publicId, String systemId) {
        if (systemId != null) {
            int pos = systemId.lastIndexOf('/');
            if (pos >= 0) {
                // treat it as a local file -- locate it on the local classpath
                InputStream result = ClassLoader.getSystemResourceAsStream(systemId.substring(pos + 1));
                // Null makes the parser fall back to its default resolution.
                if (result != null) return new InputSource(result);
            }
        }
        // return null: generic handling
        return null;
    }
}

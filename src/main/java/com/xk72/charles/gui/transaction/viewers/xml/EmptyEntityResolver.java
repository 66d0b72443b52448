/*
 * Answers every external entity or DTD request with empty content, so the parser reads nothing
 * from the declared system id.
 */
package com.xk72.charles.gui.transaction.viewers.xml;

import java.io.StringReader;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public final class EmptyEntityResolver implements EntityResolver {
    public InputSource resolveEntity(String string, String string1) {
        return new InputSource(new StringReader(""));
    }
}

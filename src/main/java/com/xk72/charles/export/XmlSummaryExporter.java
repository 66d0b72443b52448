/*
 * Produces the same XML as XmlSessionExporter under a different description, but with no body
 * elements because writeBody does nothing.
 */
package com.xk72.charles.export;

public class XmlSummaryExporter extends XmlSessionExporter {

    public static final String DESCRIPTION2 = "XML Summary File";

    @Override
    public String getDescription() {
        return DESCRIPTION2;
    }

    @Override
    protected void writeBody(byte[] bytes, String charset, boolean decoded) {
        // the summary leaves out bodies
    }

}

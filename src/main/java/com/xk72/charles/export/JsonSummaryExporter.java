/*
 * Writes the JSON session export with the body object left out: writeBody does nothing, so each
 * request and response object keeps only its sizes, headers and metadata.
 */
package com.xk72.charles.export;

public class JsonSummaryExporter extends SessionJsonExporter {
    public static final String summaryDescription = "JSON Summary File";

    @Override
    public String getDescription() {
        return summaryDescription;
    }

    @Override
    protected void writeBody(byte[] body, String charset, boolean decoded) {
        // no body
    }
}

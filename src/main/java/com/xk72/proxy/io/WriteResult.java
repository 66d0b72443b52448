package com.xk72.proxy.io;

import com.xk72.proxy.Fields;

/**
 * Result of writing HTTP fields to an output stream.
 * Contains the (potentially converted) fields and the number of bytes written.
 */
public class WriteResult {
    private final Fields fields;
    /**
     * Length of the header block written, in bytes.
     */
    private final int byteCount;

    public WriteResult(Fields fields, int byteCount) {
        this.fields = fields;
        this.byteCount = byteCount;
    }

    public Fields getFields() {
        return fields;
    }

    public int getByteCount() {
        return byteCount;
    }
}

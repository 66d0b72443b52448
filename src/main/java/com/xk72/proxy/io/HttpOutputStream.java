/*
 * Writes raw strings and header blocks to the wrapped stream, converting HTTP/2 fields into an
 * HTTP/1.1 header block first and reporting which fields were written and how many bytes they
 * took.
 */
package com.xk72.proxy.io;

import com.xk72.proxy.Fields;
import com.xk72.proxy.http.HttpFields;
import com.xk72.proxy.http2.Http2Fields;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class HttpOutputStream extends FilterOutputStream {
    public HttpOutputStream(OutputStream wrappedStream) {
        super(wrappedStream);
    }

    public void writeString(String s) throws IOException {
        // getBytes() without a charset encodes with the platform default charset.
        this.out.write(s.getBytes());
    }

    public WriteResult writeFields(Fields fields, boolean hasBody) throws IOException {
        Fields outputFields = fields;
        // Pseudo-headers, Host and Cookie are left out of the copy; Host is taken from
        // ":authority" and cookies are copied as a whole.
        if (fields instanceof Http2Fields) {
            outputFields = new HttpFields();
            ((HttpFields)outputFields).setFirstLine(((Http2Fields)fields).getFirstLine().replace("HTTP/2.0", "HTTP/1.1"));
            outputFields.setHost(fields.getField(":authority"));
            int n = fields.getFieldCount();
            for (int i = 0; i < n; ++i) {
                String name = fields.getFieldName(i);
                String value = fields.getFieldValue(i);
                if (Http2Fields.isPseudoHeader(name) || "Host".equalsIgnoreCase(name) || "Cookie".equalsIgnoreCase(name)) continue;
                outputFields.addField(name, value);
            }
            outputFields.setCookies(fields.getCookies());
        }
        byte[] data = outputFields.toByteArray();
        this.out.write(data);
        return new WriteResult(outputFields, data.length);
    }

    @Override
    public void write(byte[] b, int offset, int length) throws IOException {
        this.out.write(b, offset, length);
    }

    public void doNothing() {
    }
}

/*
 * Holds a request body as bytes together with its MIME type. The string constructor encodes the
 * text in the charset named in that type, or in UTF-8 when none is named, and toBytes returns the
 * stored array itself.
 */
package com.xk72.charles.lib;

public class StringRequestBody implements ContentSource
{
    private byte[] data;
    private String name;

    public StringRequestBody(String type, byte[] bodyBytes) {
        this.name = type;
        this.data = bodyBytes;
    }

    public StringRequestBody(String type, String body) {
        this.name = type;
        final String charset = ContentTypes.getCharsetOrDefault(type, "UTF-8");
        this.data = ContentTypes.encodeText(charset, body);
    }

    @Override
    public String getMimeType() {
        return this.name;
    }

    @Override
    public byte[] toBytes() {
        return this.data;
    }
}

/*
 * Extends Gson's JsonReader with reads that accept a JSON null in place of a value. Each peeks the
 * next token: a null is consumed and yields null or the caller's default; any other token is read
 * as usual.
 */
package com.xk72.lib;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.IOException;
import java.io.Reader;

public class NullableJsonReader extends JsonReader {

    public NullableJsonReader(Reader in) {
        super(in);
    }

    public String nextStringOrNull() throws IOException {
        if (peek() == JsonToken.NULL) {
            nextNull();
            return null;
        } else {
            return super.nextString();
        }
    }

    public Integer nextIntegerOrNull() throws IOException {
        if (peek() == JsonToken.NULL) {
            nextNull();
            return null;
        } else {
            // Autoboxed; a token that isn't a valid int still fails as nextInt does.
            return nextInt();
        }
    }

    public int nextIntOrDefault(int defaultValue) throws IOException {
        if (peek() == JsonToken.NULL) {
            nextNull();
            return defaultValue;
        } else {
            return nextInt();
        }
    }

    public Long nextLongOrNull() throws IOException {
        if (peek() == JsonToken.NULL) {
            nextNull();
            return null;
        } else {
            return nextLong();
        }
    }
}

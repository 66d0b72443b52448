/*
 * Accumulates request-body parameters, in the order they are added, in a list that subclasses
 * encode in toBytes using the charset field (UTF-8 unless setCharset changes it). Both
 * addParameter and addValues go through the subclass's createNameValue factory and then addValue,
 * so each stored entry has the subclass's pair type.
 */
package com.xk72.charles.lib;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Collects name/value pairs for a request body; subclasses choose the encoding.
 */
public abstract class AbstractFormBodyBuilder<T extends AbstractFormBodyBuilder.NameValue> implements ContentSource {

    protected final List<T> values = new ArrayList<T>();
    protected String charset = "UTF-8";

    public void setCharset(String charset) {
        this.charset = charset;
    }

    public void addParameter(String name, Object value) {
        addValue(createNameValue(name, value));
    }

    public void addValue(T nameValue) {
        values.add(nameValue);
    }

    /**
     * Pairs from another builder are re-created through createNameValue, so they take this
     * builder's part type.
     */
    public void addValues(List<? extends NameValue> nameValues) {
        for (NameValue nv : nameValues) {
            addValue(createNameValue(nv.getName(), nv.getValue()));
        }
    }

    /**
     * Returns the live list rather than a copy, so callers that change it also change what toBytes
     * encodes.
     */
    public List<T> getValues() {
        return values;
    }

    public abstract T createNameValue(String name, Object value);

    @Override
    public abstract byte[] toBytes() throws IOException;

    public static class NameValue {
        private String name;
        private Object value;

        public NameValue(String name, Object value) {
            this.name = name;
            this.value = value;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public Object getValue() {
            return value;
        }

        public void setValue(Object value) {
            this.value = value;
        }

        @Override
        public String toString() {
            // Only the name appears in the text form; the value is never shown.
            return name;
        }
    }
}

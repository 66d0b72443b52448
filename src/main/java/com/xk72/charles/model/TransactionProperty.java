package com.xk72.charles.model;

/**
 * A property that a proxy event carries over onto the transaction recorded from it.
 */
public class TransactionProperty {
    private final String name;
    private final Object value;

    /**
     * Both parts are passed to putProperty when the event's properties are copied onto the
     * transaction.
     */
    public TransactionProperty(String name, Object value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public Object getValue() {
        return value;
    }
}

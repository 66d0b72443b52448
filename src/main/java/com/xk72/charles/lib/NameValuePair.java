package com.xk72.charles.lib;

/**
 * One name=value pair of a URL-encoded query or form body; either part may be null.
 */
public class NameValuePair {
    private String name;
    private String value;

    /**
     * Leaves both name and value null until they are set.
     */
    public NameValuePair() {
    }

    /**
     * Both parts are stored as given; neither is checked nor decoded.
     */
    public NameValuePair(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}

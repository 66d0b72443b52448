/*
 * Escapes a string for HTML text or quoted attribute values. escapeHtml walks the string and hands
 * each char to appendEscapedChar, which writes an entity for &, <, >, " and ' and copies every
 * other char unchanged.
 */
package com.xk72.util;

/**
 * Escapes text for use in HTML.
 */
public class Paths {

    private Paths() {
    }

    /**
     * Null gives null.
     */
    public static String escapeHtml(String s) {
        if (s == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            appendEscapedChar(s.charAt(i), sb);
        }
        return sb.toString();
    }

    public static void appendEscapedChar(char c, StringBuilder sb) {
        switch (c) {
            case '&':
                sb.append("&amp;");
                break;
            case '<':
                sb.append("&lt;");
                break;
            case '>':
                sb.append("&gt;");
                break;
            case '"':
                sb.append("&quot;");
                break;
            // The apostrophe becomes a numeric reference; for example it's becomes it&#39;s.
            case '\'':
                sb.append("&#39;");
                break;
            default:
                sb.append(c);
        }
    }
}

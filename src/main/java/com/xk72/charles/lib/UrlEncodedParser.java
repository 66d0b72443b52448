/*
 * Splits a query string into an ordered list of name/value pairs, decodes each through
 * PathUtils.decode in a given charset, and can rebuild the string with toString. The constructor
 * picks '&' as the separator, or ';' when the query has no '&', and toString reuses that choice.
 * Pairs can be read, edited or added by index afterwards, and getParameters returns the live list.
 */
package com.xk72.charles.lib;

import com.xk72.charles.model.Transaction;
import com.xk72.proxy.Fields;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class UrlEncodedParser
{
    private static final Logger LOG = Logger.getLogger("com.xk72.charles.lib.URLEncodedParser");

    public static boolean isFormUrlEncoded(Fields headers) {
        return isFormContentType(ContentTypes.getBaseContentType(headers));
    }

    public static boolean isFormContentType(String ct) {
        return ct != null && (ct.equals("application/x-www-form-urlencoded") ||
                              ct.equals("application/x-www-urlencoded"));
    }

    /**
     * A null query is treated as empty. Without request headers the charset is null, which makes
     * decoding use UTF-8.
     */
    public static UrlEncodedParser fromTransaction(Transaction s) {
        String query = s.getQuery();
        if (query == null) query = "";
        Fields reqHeaders = s.getRequestHeader();
        return new UrlEncodedParser(query, reqHeaders != null? ContentTypes.getCharset(reqHeaders) : null);
    }

    private final List<NameValuePair> pairs;
    private String charsetName;
    private static final char AMPERSAND = '&';
    private char separator = AMPERSAND;

    public UrlEncodedParser() {
        pairs = new ArrayList<>();
    }

    public UrlEncodedParser(String query, String charset)
    {
        pairs = new ArrayList<>();
        this.charsetName = charset;
        int s = 0;
        // Only one separator is used per query. "a=1;b=2&c" contains '&', so it splits into
        // "a=1;b=2" and "c", and a gets the value "1;b=2".
        int e = query.indexOf(separator);
        if (e == -1) {
            // no '&' in the query, so fall back to ';' as the separator
            e = query.indexOf(';');
            if (e != -1) {
                separator = ';';
            }
        }
        if (e == -1) e = query.length();
        while (s < query.length()) {
            String pair = query.substring(s, e);
            int eq = pair.indexOf('=');
            if (eq != -1) {
                // Names are trimmed and values are not. Decoding also turns '+' into a space.
                String key = pair.substring(0, eq).trim();
                String value = pair.substring(eq+1);
                try {
                    pairs.add(new NameValuePair(PathUtils.decode(key, charset), PathUtils.decode(value, charset)));
                }catch (IllegalArgumentException ex) {
                    LOG.log(Level.WARNING, "URLEncodedParser: " + ex, ex);
                    pairs.add(new NameValuePair(key, value));
                }
            }
            else {
                // A segment without '=' becomes a name with a null value. Blank segments, such as
                // the one between "&&", add nothing.
                String key = pair.trim();
                if (key.length() > 0) {
                    try {
                        pairs.add(new NameValuePair(PathUtils.decode(key, charset), null));
                    }catch (IllegalArgumentException ex) {
                        LOG.log(Level.WARNING, "URLEncodedParser: " + ex, ex);
                        pairs.add(new NameValuePair(key, null));
                    }
                }
            }
            // A trailing separator ends the loop because s then equals the length, so "a=1&"
            // yields one pair.
            s = e+1;
            e = query.indexOf(separator, s);
            if (e == -1) e = query.length();
        }
    }

    @Override
    public String toString() {
        StringBuffer buf = new StringBuffer();
        int s = pairs.size();
        for (int i = 0; i < s; i++) {
            NameValuePair pair = pairs.get(i);
            if (buf.length() > 0) {
                buf.append(separator);
            }
            // A pair with a null value is still written as "name=", so "a=1;b" parsed and rebuilt
            // gives "a=1;b=". Names and values are re-encoded with spaces as %20.
            if (pair.getName() != null) {
                buf.append(PathUtils.encode(pair.getName(), charsetName));
                buf.append('=');
                if (pair.getValue() != null) {
                    buf.append(PathUtils.encode(pair.getValue(), charsetName));
                }
            }
        }
        return buf.toString();
    }

    public NameValuePair getPair(int i) {
        return pairs.get(i);
    }

    public String getName(int i) {
        return getPair(i).getName();
    }

    public String getValue(int i) {
        return getPair(i).getValue();
    }

    public void setName(int i, String s) {
        getPair(i).setName(s);
    }

    public void setValue(int i, String s) {
        getPair(i).setValue(s);
    }

    public void add(String key, String value) {
        pairs.add(new NameValuePair(key, value));
    }

    /**
     * Returns the value of the first pair whose name matches exactly. The null it returns when
     * nothing matches looks the same as a match whose value is null.
     */
    public String getValueByName(String key) {
        int s = pairs.size();
        for (int i = 0; i < s; i++) {
            NameValuePair pair = pairs.get(i);
            if (pair.getName().equals(key)) {
                return pair.getValue();
            }
        }
        return null;
    }

    public List<NameValuePair> getParameters() {
        return pairs;
    }

    public int size() {
        return pairs.size();
    }
}

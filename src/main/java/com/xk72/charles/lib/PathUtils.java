/*
 * Percent-encodes and decodes URL text in a given charset through URLEncoder and URLDecoder, and
 * removes dot segments from paths. Encoding turns the '+' that URLEncoder uses for spaces into
 * %20. Decoding first rewrites %uXXXX escapes as ordinary percent-encoded bytes of the charset,
 * then lets URLDecoder read them. The charset overloads fall back to UTF-8 when the charset is
 * null or unsupported. Each path falls back to the one-argument URLEncoder or URLDecoder method on
 * NoSuchMethodError.
 */
package com.xk72.charles.lib;

import com.xk72.util.Strings;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

public class PathUtils
{
    public static String encode(String url) {
        try {
            // URLEncoder already writes a literal '+' as %2B, so this replacement only touches
            // spaces: "a b+c" gives "a%20b%2Bc".
            return Strings.replace(URLEncoder.encode(url, "UTF-8"), "+", "%20");
        }catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e.getMessage());
        }
        catch (java.lang.NoSuchMethodError ex) {
            return URLEncoder.encode(url);
        }
    }

    public static String encode(String url, String charset) {
        if (charset != null) {
            try {
                return Strings.replace(URLEncoder.encode(url, charset), "+", "%20");
            }catch (UnsupportedEncodingException e) {
                return encode(url);
            }
            catch (java.lang.NoSuchMethodError ex) {
                return URLEncoder.encode(url);
            }
        }
        else {
            return encode(url);
        }
    }

    public static String decode(String url) {
        try {
            // URLDecoder also turns '+' into a space and throws IllegalArgumentException on a
            // malformed % escape.
            return decodeWithUnicodeEscapes(url, "UTF-8");
        }catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e.getMessage());
        }
        catch (java.lang.NoSuchMethodError ex) {
            return URLDecoder.decode(url);
        }
    }

    public static String decode(String url, String charset) {
        if (charset != null) {
            try {
                return decodeWithUnicodeEscapes(url, charset);
            }catch (UnsupportedEncodingException e) {
                return decode(url);
            }
            catch (java.lang.NoSuchMethodError ex) {
                return URLDecoder.decode(url);
            }
        }
        else {
            return decode(url);
        }
    }

    // %uXXXX
    public static String decodeWithUnicodeEscapes(String url, String charset) throws UnsupportedEncodingException {
        // Each %uXXXX is replaced by the charset's bytes for that single UTF-16 unit, written as
        // uppercase %XX. With UTF-8, "%u00e9" becomes "%C3%A9", which URLDecoder reads back as
        // "é". A "%u" followed by fewer than four characters, or by non-hex digits, throws
        // IllegalArgumentException.
        int n = url.indexOf("%u");
        if (n != -1) {
            int prev = 0;
            int len = url.length();
            StringBuffer sb = new StringBuffer(url.length());
            char[] tmp = new char[1];
            while (n != -1) {
                sb.append(url.substring(prev, n));
                if (n + 6 > len) {
                    throw new java.lang.IllegalArgumentException("Truncated unicode escape: " + url.substring(n));
                }
                else {
                    String uni = url.substring(n + 2, n + 6);
                    try {
                        char c = (char)Integer.parseInt(uni, 16);
                        tmp[0] = c;
                        String s = new String(tmp);
                        byte utf8[] = s.getBytes(charset);
                        for (byte aUtf8 : utf8) {
                            char hd = Character.forDigit((aUtf8 >> 4) & 0xF, 16);
                            char ld = Character.forDigit((aUtf8) & 0xF, 16);
                            // Character.forDigit gives lowercase letters, and this shifts them to
                            // uppercase.
                            if (hd >= 'a' && hd <= 'z') {
                                hd -= 'a'-'A';
                            }
                            if (ld >= 'a' && ld <= 'z') {
                                ld -= 'a'-'A';
                            }
                            sb.append('%');
                            sb.append(hd);
                            sb.append(ld);
                        }
                    }catch (NumberFormatException e) {
                        throw new java.lang.IllegalArgumentException("Invalid unicode escape: " + uni);
                    }
                    // Text after the six escape characters is copied on the next pass or by the
                    // final append.
                    prev = n+6;
                    n = url.indexOf("%u", n+1);
                }
            }
            sb.append(url.substring(prev));
            return URLDecoder.decode(sb.toString(), charset);
        }else {
            return URLDecoder.decode(url, charset);
        }
    }

    /**
     * Removes "." and ".." segments (RFC 3986 section 5.2.4) from a path or from the path part of
     * a URL; the scheme, authority and query are kept as they are. ".." never climbs above the
     * start, so "a/../../b" gives "b".
     */
    public static String normalize(String path) {
        if (path == null) {
            return null;
        }
        String prefix = "";
        // A "://" marks a URL. Everything before the first '/' after the authority is kept as the
        // prefix, and a URL with no path is returned unchanged.
        int scheme = path.indexOf("://");
        if (scheme != -1) {
            int slash = path.indexOf('/', scheme + 3);
            if (slash == -1) {
                return path;
            }
            prefix = path.substring(0, slash);
            path = path.substring(slash);
        }
        String suffix = "";
        // The query is set aside, so dot segments inside it are left alone.
        int q = path.indexOf('?');
        if (q != -1) {
            suffix = path.substring(q);
            path = path.substring(0, q);
        }
        boolean absolute = path.startsWith("/");
        // The -1 limit keeps trailing empty segments, so the trailing slash in "a/b/" survives.
        String[] segments = (absolute ? path.substring(1) : path).split("/", -1);
        java.util.List<String> out = new java.util.ArrayList<String>();
        for (int i = 0; i < segments.length; i++) {
            String segment = segments[i];
            boolean last = i == segments.length - 1;
            if (segment.equals(".") || segment.equals("..")) {
                if (segment.equals("..") && !out.isEmpty()) {
                    out.remove(out.size() - 1);
                }
                // A final "." or ".." still leaves the result ending in '/', so "/a/b/.." gives
                // "/a/". A relative path that climbs back to nothing, such as "a/..", gives an
                // empty string.
                if (last && (absolute || !out.isEmpty())) {
                    out.add("");
                }
            } else {
                out.add(segment);
            }
        }
        StringBuilder sb = new StringBuilder(prefix);
        if (absolute) {
            sb.append('/');
        }
        for (int i = 0; i < out.size(); i++) {
            if (i > 0) {
                sb.append('/');
            }
            sb.append(out.get(i));
        }
        return sb.append(suffix).toString();
    }
}

/*
 * Static text helpers that join lists or int arrays into one string and split text back on commas
 * and whitespace, shorten exception class names for messages, and percent-encode path text, with
 * percentDecode as the reverse. The encoder keeps ASCII letters, digits, space and . - _ ( ) as
 * they are, and writes every other UTF-8 byte as a lowercase %xx escape, optionally turning '/'
 * into the platform file separator. The only shared state is two constants.
 */
package com.xk72.charles.lib;

import com.xk72.util.Strings;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class DomainListCodec extends Strings
{
    /**
     * Join strings on newline.
     */
    public static String format(List<?> list) {
        return join(list, "\n");
    }

    /**
     * Each element goes through StringBuffer.append(Object), so a null element shows as "null". A
     * null or empty list gives an empty string, and the separator only goes between elements.
     */
    public static String join(List<?> list, String separator) {
        StringBuffer buf = new StringBuffer();
        if (list != null) {
            int s = list.size();
            for (int i = 0; i < s; i++) {
                buf.append(list.get(i));
                if (i+1 < s) {
                    buf.append(separator);
                }
            }
        }
        return buf.toString();
    }

    /**
     * Splits on commas, spaces, tabs, CR and LF and drops empty tokens, so "a, b\nc" gives [a, b,
     * c]. Text with no tokens gives null, not an empty list.
     */
    public static List<String> parse(String s) {
        StringTokenizer tok = new StringTokenizer(s, ", \t\r\n");
        ArrayList<String> list = new ArrayList<>();
        while (tok.hasMoreTokens()) {
            list.add(tok.nextToken());
        }
        if (!list.isEmpty()) {
            return list;
        }
        else {
            return null;
        }
    }

    public static String joinInts2(int[] list, String separator) {
        StringBuffer buf = new StringBuffer();
        if (list != null) {
            int s = list.length;
            for (int i = 0; i < s; i++) {
                buf.append(list[i]);
                if (i+1 < s) {
                    buf.append(separator);
                }
            }
        }
        return buf.toString();
    }

    /**
     * Uses the same delimiters as parse. The tokens are counted before any is read, so the array
     * is sized exactly. A non-integer token throws NumberFormatException, and text with no tokens
     * gives null.
     */
    public static int[] parseIntArray(String s) {
        StringTokenizer tok = new StringTokenizer(s, ", \t\r\n");
        int s0 = tok.countTokens();
        if (s0 > 0) {
            int[] a = new int[s0];
            for (int i = 0; i < s0; i++) {
                a[i] = Integer.parseInt(tok.nextToken());
            }
            return a;
        }
        else {
            return null;
        }
    }

    /**
     * A java.io.FileNotFoundException with message "x" becomes "FileNotFound: x".
     */
    public static String getMessage(Exception ex) {
        if (ex.getMessage() != null) {
            return getClassName(ex.getClass()) + ": " + ex.getMessage();
        }
        else {
            return getClassName(ex.getClass());
        }
    }

    /**
     * Drops the package, then a trailing "Exception", then a trailing "Error", so
     * java.lang.OutOfMemoryError gives "OutOfMemory" and a name ending in "ErrorException" loses
     * both suffixes.
     */
    public static String getClassName(Class<?> cls) {
        String name = cls.getName();
        int p = name.lastIndexOf('.');
        if (p != -1) {
            name = name.substring(p+1);
        }
        if (name.endsWith("Exception")) {
            name = name.substring(0, name.length()-"Exception".length());
        }
        if (name.endsWith("Error")) {
            name = name.substring(0, name.length()-"Error".length());
        }
        return name;
    }

    private static final Charset UTF8 = Charset.forName("UTF-8");

    /**
     * Bytes of non-ASCII characters are negative, so their char cast lies outside every kept range
     * and they are always escaped. For example, "é" becomes "%c3%a9".
     */
    public static String encode(String path, boolean toFilesystem) {
        if (allUnreserved(path)) {
            return path;
        }
        else {
            byte[] b = path.getBytes(UTF8);
            StringBuilder sb = new StringBuilder();
            for (byte aB : b) {
                if (isUnreservedChar((char) aB)) {
                    sb.append((char) aB);
                }
                else if (toFilesystem && (char) aB == '/') {
                    // With toFilesystem set, '/' becomes File.separatorChar instead of "%2f".
                    // Other reserved ASCII bytes are still escaped.
                    sb.append(FileSep);
                }
                else {
                    sb.append('%');
                    sb.append(Character.forDigit((aB >> 4) & 0xF, 16));
                    sb.append(Character.forDigit(aB & 0xF, 16));
                }
            }
            return sb.toString();
        }
    }

    private static final char FileSep = File.separatorChar;

    private static boolean allUnreserved(String path) {
        for (int i = 0; i < path.length(); i++) {
            char c = path.charAt(i);
            if (!isUnreservedChar(c)) {
                return false;
            }
        }
        return true;
    }

    private static boolean isUnreservedChar(char c) {
        if (c >= 'a' && c <= 'z') {
            return true;
        }
        else if (c >= 'A' && c <= 'Z') {
            return true;
        }
        else if (c >= '0' && c <= '9') {
            return true;
        }
        else {
            switch (c) {
                case '.':
                case '-':
                case '_':
                case '(':
                case ')':
                case ' ':
                    return true;
                default:
                    return false;
            }
        }
    }

    /**
     * Text with no '%' comes back unchanged. Otherwise each %xx becomes one byte and every other
     * char is written as a byte. The bytes are then read as UTF-8, so "%c3%a9" from encode comes
     * back as one character.
     */
    public static String percentDecode(String path) {
        if (path.indexOf('%') < 0) {
            return path;
        }
        else {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            for (int i = 0; i < path.length(); i++) {
                char c = path.charAt(i);
                if (c == '%') {
                    bos.write((Character.digit(path.charAt(i + 1), 16) << 4) | Character.digit(path.charAt(i + 2), 16));
                    i += 2;
                }
                else {
                    bos.write(c);
                }
            }
            return new String(bos.toByteArray(), UTF8);
        }
    }
}

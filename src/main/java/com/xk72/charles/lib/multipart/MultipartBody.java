/*
 * Parses a multipart body into an ordered list of parts, using the boundary from the Content-Type
 * and the raw bytes, and then lets callers edit that list. The constructor reads the whole stream
 * into memory. With no stream or no boundary, the list starts empty. Parsing walks from delimiter
 * to delimiter: it splits each part's headers from its body at the first blank line and ends the
 * body at the next delimiter. It stops at the closing delimiter or at the first part it can't
 * read.
 */
package com.xk72.charles.lib.multipart;

import com.xk72.charles.lib.ContentTypes;
import com.xk72.proxy.Fields;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A parsed multipart body (RFC 2046): the boundary and its parts in order.
 */
public class MultipartBody {

   /**
    * Captures the boundary either quoted, with the quotes stripped later, or as a run of
    * characters up to the next semicolon or whitespace.
    */
   private static final Pattern BOUNDARY = Pattern.compile(";\\s*boundary\\s*=\\s*(\"[^\"]*\"|[^;\\s]*)", Pattern.CASE_INSENSITIVE);

   private final String boundary;
   private final List<MultipartNameValue> parts = new ArrayList<>();

   public MultipartBody(InputStream in, String contentType) throws IOException {
      this.boundary = parseBoundary(contentType);
      if (in != null && boundary != null) {
         parse(in.readAllBytes());
      }
   }

   public static boolean isMultipart(Fields fields) {
      String contentType = ContentTypes.getBaseContentType(fields);
      return contentType != null && contentType.toLowerCase().startsWith("multipart/");
   }

   public static String parseBoundary(Fields fields) {
      return parseBoundary(ContentTypes.getContentType(fields));
   }

   private static String parseBoundary(String contentType) {
      if (contentType == null) {
         return null;
      }
      Matcher m = BOUNDARY.matcher(contentType);
      if (!m.find()) {
         return null;
      }
      String b = m.group(1);
      // For example, boundary="abc" gives abc. A quoted boundary can't contain a quote.
      if (b.length() >= 2 && b.startsWith("\"") && b.endsWith("\"")) {
         b = b.substring(1, b.length() - 1);
      }
      return b;
   }

   private void parse(byte[] data) {
      // ISO-8859-1 maps each char to one byte, the same way the headers are decoded below.
      byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
      int pos = indexOf(data, delimiter, 0);
      while (pos >= 0) {
         pos += delimiter.length;
         // "--" after the delimiter closes the body
         if (pos + 1 < data.length && data[pos] == '-' && data[pos + 1] == '-') {
            break;
         }
         // The rest of the delimiter line, including any trailing padding, is skipped up to its
         // line feed.
         int lineEnd = indexOf(data, new byte[] { '\n' }, pos);
         if (lineEnd < 0) {
            break;
         }
         int headerStart = lineEnd + 1;
         int headerEnd;
         int bodyStart;
         // A blank line right after the delimiter line means the part has no headers. Otherwise
         // the header block ends at the first CRLFCRLF or, if there is none, at LF LF.
         if (headerStart < data.length && data[headerStart] == '\n') {
            // a part without headers
            headerEnd = headerStart;
            bodyStart = headerStart + 1;
         } else if (headerStart + 1 < data.length && data[headerStart] == '\r' && data[headerStart + 1] == '\n') {
            headerEnd = headerStart;
            bodyStart = headerStart + 2;
         } else if ((headerEnd = indexOf(data, new byte[] { '\r', '\n', '\r', '\n' }, headerStart)) >= 0) {
            bodyStart = headerEnd + 4;
         } else if ((headerEnd = indexOf(data, new byte[] { '\n', '\n' }, headerStart)) >= 0) {
            bodyStart = headerEnd + 2;
         } else {
            break;
         }
         int next = indexOf(data, delimiter, bodyStart);
         // With no further delimiter, the body runs to the end of the data, and the loop ends
         // because next is -1.
         int bodyEnd = next >= 0 ? next : data.length;
         // the line break before the delimiter belongs to the delimiter
         if (bodyEnd > bodyStart && data[bodyEnd - 1] == '\n') {
            bodyEnd--;
            if (bodyEnd > bodyStart && data[bodyEnd - 1] == '\r') {
               bodyEnd--;
            }
         }
         String headers = new String(data, headerStart, headerEnd - headerStart, StandardCharsets.ISO_8859_1);
         parts.add(createPart(headers, Arrays.copyOfRange(data, bodyStart, bodyEnd)));
         pos = next;
      }
   }

   private static MultipartNameValue createPart(String headers, byte[] value) {
      String name = null;
      String filename = null;
      String contentType = null;
      // Lines without a colon are ignored, and a later header of the same name overwrites an
      // earlier one.
      for (String line : headers.split("\r?\n")) {
         int colon = line.indexOf(':');
         if (colon < 0) {
            continue;
         }
         String headerName = line.substring(0, colon).trim();
         String headerValue = line.substring(colon + 1).trim();
         if (headerName.equalsIgnoreCase("Content-Disposition")) {
            name = dispositionParameter(headerValue, "name");
            filename = dispositionParameter(headerValue, "filename");
         } else if (headerName.equalsIgnoreCase("Content-Type")) {
            contentType = headerValue;
         }
      }
      return new MultipartNameValue(name, value, contentType, filename);
   }

   private static String dispositionParameter(String disposition, String parameter) {
      // The parameter must start the value or follow a semicolon, so "name" never matches inside
      // "filename". Group 2 holds a quoted value without its quotes, with backslash escapes left
      // in place. An unquoted value runs to the next semicolon and is trimmed.
      Matcher m = Pattern.compile("(?:^|;)\\s*" + parameter + "\\s*=\\s*(\"((?:[^\"\\\\]|\\\\.)*)\"|[^;]*)", Pattern.CASE_INSENSITIVE).matcher(disposition);
      if (!m.find()) {
         return null;
      }
      return m.group(2) != null ? m.group(2) : m.group(1).trim();
   }

   private static int indexOf(byte[] data, byte[] pattern, int from) {
      outer:
      for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
         for (int j = 0; j < pattern.length; j++) {
            if (data[i + j] != pattern[j]) {
               continue outer;
            }
         }
         return i;
      }
      return -1;
   }

   public String getBoundary() {
      return boundary;
   }

   public List<MultipartNameValue> getParts() {
      return parts;
   }

   public int getPartCount() {
      return parts.size();
   }

   public MultipartNameValue get(int index) {
      return parts.get(index);
   }

   public int add(MultipartNameValue part) {
      parts.add(part);
      // The new part is always appended, so its index is the last one.
      return parts.size() - 1;
   }

   /**
    * Returns the index the part had, or -1 if it is not in this body.
    */
   public int remove(MultipartNameValue part) {
      int index = parts.indexOf(part);
      if (index >= 0) {
         parts.remove(index);
      }
      return index;
   }

   /**
    * Swaps the part at index with the one before it; returns the new index, or -1 if it can't move.
    */
   public int moveUp(int index) {
      if (index <= 0 || index >= parts.size()) {
         return -1;
      }
      // Removing and then inserting one place earlier swaps the part with its predecessor.
      parts.add(index - 1, parts.remove(index));
      return index - 1;
   }

   public int moveDown(int index) {
      // The last part, like an out-of-range index, can't move down.
      if (index < 0 || index >= parts.size() - 1) {
         return -1;
      }
      parts.add(index + 1, parts.remove(index));
      return index + 1;
   }

   @Override
   public String toString() {
      return "multipart";
   }
}

/*
 * Classifies MIME types, reads Content-Type headers from Fields and picks the charset used to turn
 * bodies into text and back. Detection tries, in order, an explicit charset parameter, a
 * byte-order mark, an HTML meta tag or XML declaration, and finally UTF-8 for textual types.
 * decodeText decodes with that result. encodeText uses only the header's charset parameter.
 */
package com.xk72.charles.lib;

import com.xk72.proxy.Fields;
import com.xk72.util.GlobRegex;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.UnsupportedCharsetException;
import java.util.regex.Matcher;

import javax.activation.MimetypesFileTypeMap;

public class ContentTypes {
  
  /**
   * Used when no charset is given, and by decodeText when the name is unknown or illegal; every
   * byte maps to one character, so decoding with it cannot fail.
   */
  private static final String FALLBACK_CHARSET = "ISO-8859-1";
  
  public static final String APPLICATION_XML = "application/xml";
  public static final String TEXT_HTML = "text/html";

  public static final String TEXT_XML = "text/xml";
  public static final String TEXT_PLAIN = "text/plain";
  public static final String APPLICATION_OCTET_STREAM = "application/octet-stream";

  public static final String TEXT_JSON = "text/json";
  
  /**
   * Extension-to-type table loaded once, through the context class loader of the thread that first
   * initialises the class; guessContentType consults it.
   */
  private static MimetypesFileTypeMap mimeTypes = new MimetypesFileTypeMap(Thread.currentThread().getContextClassLoader().getResourceAsStream("META-INF/charles.mime.types"));
  
  /**
   * True for text/xml, application/xml and any type containing "/xml" or "+xml", such as
   * image/svg+xml; null gives false.
   */
  public static boolean isXmlType(String primaryType) { 
    return !(primaryType == null || 
             !(primaryType.equals(TEXT_XML) || primaryType.equals(APPLICATION_XML) || primaryType.indexOf("/xml") != -1 || primaryType.indexOf("+xml") != -1));
  }
  
  /**
   * Comparisons are exact and case-sensitive, so parameters must already be stripped:
   * "application/json; charset=utf-8" gives false, while application/vnd.api+json gives true.
   */
  public static boolean isJsonType(String primaryType) {
    return !(primaryType == null || 
             !(primaryType.equals(TEXT_JSON) || primaryType.equals("application/json") || primaryType.equals("application/x-json") || primaryType.startsWith("application/json+") || primaryType.endsWith("+json")));
  }

  /**
   * JSON types count as JavaScript, which is how isTextualType covers them.
   */
  public static boolean isJavaScriptType(String mimeType) {
    if (isJsonType(mimeType)) {
      return true;
    }
    return !(mimeType == null || 
             !(mimeType.equals("application/x-javascript") || mimeType.equals("application/javascript") || mimeType.equals("text/javascript")));
  }
  
  public static boolean isTextualType(String mimeType) {
    if (mimeType == null) {
      return false;
    } else if (mimeType.startsWith("text/")) {
      return true;
    } else if (isXmlType(mimeType)) {
      return true;
    } else if (isJavaScriptType(mimeType)) {
      return true;
    }
    return false;
  }
  
  /**
   * This is not the complement of isTextualType: types such as application/pdf, and null, are
   * neither textual nor binary.
   */
  public static boolean isBinaryType(String mimeType) {
    if (mimeType == null) {
      return false;
    } else if (mimeType.startsWith("image/") || 
               mimeType.startsWith("video/") || 
               mimeType.startsWith("audio/") || 
               mimeType.startsWith("font/")) {
      return true;
    } else if (mimeType.startsWith("application/x-shockwave-flash")) {
      return true;
    } else if (mimeType.startsWith("application/x-gzip") || 
               mimeType.startsWith("application/zip") || 
               mimeType.startsWith("application/x-apple-diskimage")) {
      return true;
    }
    return false;
  }

  public static String getContentType(Fields fields) {
    return getContentTypeOrDefault(fields, null);
  }

  /**
   * def is returned only when fields itself is null; otherwise the header lookup result is
   * returned as is, even when the header is absent.
   */
  public static String getContentTypeOrDefault(Fields fields, String def) {
    return fields != null ? fields.getField("Content-Type") : def;
  }

  /**
   * Cuts at the first semicolon and trims, so " text/html; charset=utf-8" gives "text/html"; null
   * stays null.
   */
  public static String stripParameters(String contentType) {
    if (contentType != null) {
      int index = contentType.indexOf(";");
      if (index != -1) {
        return contentType.substring(0, index).trim();
      }
      return contentType.trim();
    }
    return null;
  }

  public static String getBaseContentType(Fields fields) {
    return stripParameters(getContentType(fields));
  }

  // Guesses content type by inspecting filename extension.  Defers to content type if known.
  public static String guessContentType(Fields fields, boolean isResponse, String filename) {
    String contentType = stripParameters(getContentType(fields));
    // A filename is used only for requests, and only when the header is missing or is
    // application/octet-stream or text/plain.
    if ((contentType == null || isGenericType(contentType)) && !isResponse && filename != null) {
      // No content-type provided, try to figure out from URL / extension
      String guessedContentType = mimeTypes.getContentType(filename);
      // An unknown extension maps to application/octet-stream. That guess never replaces a present
      // generic header, so text/plain stays, but a missing header becomes octet-stream.
      if (!(guessedContentType.equals(APPLICATION_OCTET_STREAM) && contentType != null)) {
        contentType = guessedContentType;
      }
    }
    return contentType;
  }

  public static boolean isGenericType(String contentType) {
    return !(contentType == null || 
             !(contentType.equals(APPLICATION_OCTET_STREAM) || contentType.equals(TEXT_PLAIN)));
  }

  public static String parseCharset(String contentType) {
    if (contentType != null) {
      // Takes the value after a charset= parameter up to the next semicolon or the end, without
      // surrounding whitespace. For example "text/html; charset = \"utf-8\"; q=1" gives utf-8, and
      // no parameter gives null.
      Matcher m = GlobRegex.compile(";\\s*charset\\s*=\\s*(.*?)\\s*(;|$)").matcher(contentType);
      if (m.find()) {
        String charset = m.group(1);
        // Only a value that both starts and ends with a quote is unquoted; a lone quote stays.
        if (charset.startsWith("\"") && charset.endsWith("\"")) {
          charset = charset.substring(1, charset.length() - 1);
        }
        return charset;
      }
    }
    return null;
  }

  public static String getCharsetOrDefault(String contentType, String def) {
    String charset = parseCharset(contentType);
    return charset != null ? charset : def;
  }
  
  public static String getCharset(Fields fields) {
    return parseCharset(getContentType(fields));
  }
  
  public static String detectCharset(Fields requestOrResponse, byte[] body) {
    return detectCharset(getContentType(requestOrResponse), body);
  }

  public static String detectCharset(String contentType, byte[] body) {
    String charset = parseCharset(contentType);
    if (charset != null) {
      return charset; // If explicitly suplied
    }
    // Marks are examined only in bodies of four or more bytes, and a null body throws. Java bytes
    // are signed, so -2 and -1 stand for 0xFE and 0xFF. UTF-32LE is tested before UTF-16LE because
    // FF FE 00 00 also begins with the UTF-16LE mark.
    if (body.length >= 4) {
      if (body[0] == 0 && body[1] == 0 && body[2] == -2 && body[3] == -1) {
        return "UTF-32BE";
      } else if (body[0] == -1 && body[1] == -2 && body[2] == 0 && body[3] == 0) {
        return "UTF-32LE";
      } else if (body[0] == -17 && body[1] == -69 && body[2] == -65) {
        return "UTF-8";
      } else if (body[0] == -2 && body[1] == -1) {
        return "UTF-16BE";
      } else if (body[0] == -1 && body[1] == -2) {
        return "UTF-16LE";
      }
    }
    String primaryType = stripParameters(contentType);
    if (TEXT_HTML.equals(primaryType)) {
      // The body is decoded with the platform default charset only to search it. Each <meta tag up
      // to its > is tried in turn, and the first one holding content-type and a non-empty charset=
      // wins. A tag like <meta charset="utf-8"> has no content-type and is skipped.
      String bodyLower = new String(body).toLowerCase();
      for (int k = bodyLower.indexOf("<meta"); k != -1; k = bodyLower.indexOf("<meta", k + 1)) {
        int l = bodyLower.indexOf(">", k);
        if (l != -1) {
          String meta = bodyLower.substring(k, l);
          if (meta.indexOf("content-type") != -1) {
            int m = meta.indexOf("charset=");
            if (m != -1) {
              m += 8;
              StringBuffer charsetBuf = new StringBuffer();
              while (m < meta.length()) {
                char c = meta.charAt(m++);
                // Only lowercase letters, digits and - . : _ are collected, which works because
                // the text was lowercased; so content="text/html; charset=UTF-8" stops at the
                // quote and gives utf-8.
                if (!(c >= 'a' && c <= 'z' || c >= '0' && c <= '9' || c == '-' || c == '.' || c == ':' || c == '_'))
                  break;
                charsetBuf.append(c);
              }
              if (charsetBuf.length() > 0) {
                return charsetBuf.toString();
              }
            }
          }
        }
      }
    } else if (isXmlType(primaryType)) {
      // Only a double-quoted encoding is read; 10 is the length of encoding=". For example <?xml
      // version="1.0" encoding="utf-8"?> gives utf-8, while single quotes fall through to the
      // default.
      String bodyLower = new String(body).toLowerCase();
      int i = bodyLower.indexOf("<?xml");
      if (i != -1) {
        int j = bodyLower.indexOf(">", i);
        if (j != -1) {
          String xmlDecl = bodyLower.substring(i, j);
          int k = xmlDecl.indexOf("encoding=\"");
          if (k != -1) {
            int l = xmlDecl.indexOf("\"", k + 10);
            if (l != -1) {
              return xmlDecl.substring(k + 10, l);
            }
          }
        }
      }
    }
    // When nothing else matched, textual types default to UTF-8. Anything else gives null, which
    // decodeText turns into ISO-8859-1.
    return isTextualType(primaryType) ? "UTF-8" : null;
  }
  
  public static String decodeText(Fields requestOrResponse, byte[] body) {
    return ContentTypes.decodeText(requestOrResponse, body, 0, body.length);
  }
  
  public static String decodeText(Fields requestOrResponse, byte[] body, int offset, int length) {
    // Detection scans the whole body even when only offset..offset+length is decoded. Without
    // Fields the null charset leads to ISO-8859-1.
    String charSet = requestOrResponse != null ? ContentTypes.detectCharset(requestOrResponse, body) : null;
    return decodeText(charSet, body, offset, length);
  }
  
  public static String decodeText(String charset, byte[] body) {
    return decodeText(charset, body, 0, body.length);
  }

  /**
   * Decodes with the named charset, or with ISO-8859-1 when the name is null, unknown or illegal;
   * Charset.decode replaces malformed input instead of throwing.
   */
  public static String decodeText(String charset, byte[] body, int offset, int length) {
    Charset cs = null;
    try {
      if (charset != null) {
        cs = Charset.forName(charset);
      } else {
        cs = Charset.forName(FALLBACK_CHARSET);
      }
    } catch (UnsupportedCharsetException e) {
      cs = Charset.forName(FALLBACK_CHARSET);
    } catch (IllegalCharsetNameException e) {
      cs = Charset.forName(FALLBACK_CHARSET);
    }
    String s = cs.decode(ByteBuffer.wrap(body, offset, length)).toString();
    // A leading U+FEFF (65279, the byte-order mark) is dropped only when a charset was named and
    // starts with UTF.
    if (charset != null && charset.toUpperCase().startsWith("UTF") && s.length() > 0 && s.charAt(0) == 65279) {
      s = s.substring(1);
    }
    return s;
  }
  
  public static byte[] encodeText(Fields requestOrResponse, String text) {
    // Only the header's charset parameter is used here, not body detection. So a textual body that
    // decodeText read as UTF-8 by default is encoded here as ISO-8859-1.
    String charset = requestOrResponse != null ? getCharset(requestOrResponse) : null;
    return encodeText(charset, text);
  }
  
  public static byte[] encodeText(String charset, String text) {
    try {
      return charset != null ? text.getBytes(charset) : text.getBytes(FALLBACK_CHARSET);
    } catch (UnsupportedEncodingException uee) {
      // An unsupported name falls back to the platform default encoding, not to ISO-8859-1.
      return text.getBytes();
    }
  }

}

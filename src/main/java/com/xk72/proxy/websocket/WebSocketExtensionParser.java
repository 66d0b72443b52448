/*
 * Turns Sec-WebSocket-Extensions header values into extension objects. parseExtensionHeader splits
 * each value into ExtensionToken records and appends them to one list that spans all the values.
 * createExtension then maps each token's name to a deflate implementation or a generic one. The
 * result keeps header order, with one element per token.
 */
package com.xk72.proxy.websocket;

import com.xk72.proxy.websocket.extensions.DeflateFrameExtension;
import com.xk72.proxy.websocket.extensions.GenericExtension;
import com.xk72.proxy.websocket.extensions.PerMessageDeflateExtension;

import java.util.ArrayList;
import java.util.List;

public class WebSocketExtensionParser {

  private static final WebSocketExtension[] NO_EXTENSIONS = new WebSocketExtension[0];


  /**
   * Parses the values of a Sec-WebSocket-Extensions header
   */
  public static WebSocketExtension[] parseExtensions(String[] values) {
    // A null or empty input gives the shared empty array, so callers never get null.
    if (values == null || values.length == 0)
      return NO_EXTENSIONS;

    List<ExtensionToken> tokens = new ArrayList<ExtensionToken>();

    for (String v : values) {
      parseExtensionHeader(tokens, v);
    }

    WebSocketExtension[] exts = new WebSocketExtension[tokens.size()];

    int i = 0;

    for (ExtensionToken token : tokens) {
      exts[i++] = createExtension(token);
    }

    return exts;
  }


  /**
   * Parses a single Sec-WebSocket-Extensions header value into its tokens
   */
  private static void parseExtensionHeader(List<ExtensionToken> tokens, String s) {
    ExtensionToken tok = new ExtensionToken();
    String pendingParam = null;

    int p = 0;

    // A single pass where p marks the start of the current piece: ',' ends an extension, ';' ends
    // a name or parameter, '=' ends a parameter name. "permessage-deflate; client_max_window_bits,
    // x" yields permessage-deflate with client_max_window_bits mapped to null, then a token named
    // x.
    for (int i = 0; i < s.length(); i++) {
      switch (s.charAt(i)) {
        case ',': {
          String value = s.substring(p, i).trim();
          p = i + 1;

          if (tok.name == null)
            tok.name = value;
          else if (pendingParam == null)
            tok.parameters.put(value, null);
          else {
            tok.parameters.put(pendingParam, value);
            pendingParam = null;
          }

          tokens.add(tok);
          tok = new ExtensionToken();
          break;
        }

        case ';': {
          String value = s.substring(p, i).trim();
          p = i + 1;

          if (tok.name == null)
            tok.name = value;
          else if (pendingParam == null)
            tok.parameters.put(value, null);
          else {
            tok.parameters.put(pendingParam, value);
            pendingParam = null;
          }
          break;
        }

        // '=' is accepted only after a name and while no parameter name is pending, so "a=b" and
        // "ext; a=b=c" both throw IllegalStateException.
        case '=': {
          String value = s.substring(p, i).trim();
          p = i + 1;

          if (tok.name == null)
            throw new IllegalStateException();
          else if (pendingParam == null)
            pendingParam = value;
          else
            throw new IllegalStateException();
        }
      }
    }

    // Text after the last separator completes the current token, which is added to the list only
    // here or at a ','.
    String value = s.substring(p).trim();
    if (!value.isEmpty()) {
      if (tok.name == null)
        tok.name = value;
      else if (pendingParam == null)
        tok.parameters.put(value, null);
      else
        tok.parameters.put(pendingParam, value);

      tokens.add(tok);
    }
  }


  /**
   * Names are compared exactly and are case-sensitive. Both deflate-frame spellings use the same
   * class, and any other name becomes a GenericExtension.
   */
  private static WebSocketExtension createExtension(ExtensionToken token) {
    if ("permessage-deflate".equals(token.name))
      return new PerMessageDeflateExtension(token.parameters);
    if ("deflate-frame".equals(token.name))
      return new DeflateFrameExtension(token.parameters);
    if ("x-webkit-deflate-frame".equals(token.name))
      return new DeflateFrameExtension(token.parameters);

    return new GenericExtension(token);

  }

}

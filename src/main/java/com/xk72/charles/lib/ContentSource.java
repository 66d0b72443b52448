/*
 * Abstracts a body that reports its MIME type and produces its bytes, which may fail with
 * IOException.
 */
package com.xk72.charles.lib;

import java.io.IOException;

public interface ContentSource {
  String getMimeType();
  byte[] toBytes() throws IOException;
}

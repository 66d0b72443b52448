/*
 * Gathers HPACK-decoded header bytes in arrival order and turns them into an Http2Fields;
 * buildFields empties the collector even when it fails, so each header block starts fresh.
 */
package com.xk72.proxy.http2;

import com.twitter.hpack.HeaderListener;

import java.util.ArrayList;
import java.util.List;

class HeaderCollector implements HeaderListener {

  private final List<HeaderEntry> entries = new ArrayList<>();

  @Override public void addHeader(byte[] name, byte[] value, boolean sensitive) {
    entries.add(new HeaderEntry(name, value, sensitive));
  }

  public Http2Fields buildFields() {
    try {
      final Http2Fields fields = new Http2Fields();

      for (HeaderEntry entry : entries) {
        fields.addField(decodeString(entry.name), decodeString(entry.value), entry.sensitive);
      }
      return fields;
    }finally {
      entries.clear();
    }
  }

  /**
   * String(byte[], int) maps each byte to one char with a zero high byte; null stays null.
   */
  private String decodeString(byte[] bytes) {
    return bytes == null ? null : new String(bytes, 0);
  }
}

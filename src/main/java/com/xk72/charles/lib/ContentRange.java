/*
 * Holds a parsed Content-Range value: the inclusive first and last byte positions of a partial
 * body and the length of the complete resource. parse accepts only the form "bytes
 * first-last/complete" with all three parts numeric.
 */
package com.xk72.charles.lib;

import java.text.ParseException;

public class ContentRange {

  public static final String CONTENT_RANGE_HEADER = "Content-Range";

  private long firstByte;
  private long lastByte;
  private long completeLength;

  public ContentRange(long firstByte, long lastByte, long completeLength) {
    this.firstByte = firstByte;
    this.lastByte = lastByte;
    this.completeLength = completeLength;
  }

  public static ContentRange parse(String string) throws ParseException {
    if (string == null) {
      throw new NullPointerException();
    }

    int i = string.indexOf(' ');
    if (i == -1) {
      throw new ParseException(string, 0);
    }

    // The unit must be exactly lowercase "bytes" followed by one space; a second space reaches
    // Long.parseLong and fails there.
    if (!"bytes".equals(string.substring(0, i))) {
      throw new ParseException(string, 0);
    }

    int j = string.indexOf('-', i + 1);
    if (j == -1) {
      throw new ParseException(string, i + 1);
    }

    long fb;
    try {
      fb = Long.parseLong(string.substring(i + 1, j));
    } catch (NumberFormatException nfe) {
      throw new ParseException(string, i + 1);
    }

    int k = string.indexOf('/', j + 1);
    if (k == -1) {
      throw new ParseException(string, j + 1);
    }

    long lb;
    try {
      lb = Long.parseLong(string.substring(j + 1, k));
    } catch (NumberFormatException nfe) {
      throw new ParseException(string, j + 1);
    }

    long cl;
    try {
      cl = Long.parseLong(string.substring(k + 1));
    } catch (NumberFormatException nfe) {
      throw new ParseException(string, k + 1);
    }

    return new ContentRange(fb, lb, cl);
  }

  public long getFirstByte() {
    return firstByte;
  }

  public long getLastByte() {
    return lastByte;
  }

  public long getCompleteLength() {
    return completeLength;
  }

  /**
   * Both ends are inclusive, so a range of 0-499 has length 500.
   */
  public long getLength() {
    return lastByte + 1 - firstByte;
  }

}

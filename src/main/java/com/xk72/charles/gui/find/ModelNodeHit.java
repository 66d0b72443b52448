/*
 * Marks one regex match inside a transaction node. It records which part was searched as a single
 * WHERE flag, the match offsets, and short escaped text snippets taken around the match at
 * construction. The snippets are copied out so the input string need not be kept, and toString
 * renders them as an HTML line for the hit tree and table. Hits are leaves, so child and location
 * operations throw.
 */
package com.xk72.charles.gui.find;

import com.xk72.charles.model.ModelNode;
import com.xk72.net.Location;
import com.xk72.util.Paths;

/**
 * A <code>ModelNodeHit</code> lives in the ModelNode parent/child hierachy but is not added to the children list
 * of the parent.  Basically, it is a reference a place inside a <code>ModelNode<code>.
 * 
 */
public class ModelNodeHit extends ModelNode {
  public static final int WHERE_REQUEST_HEADER = 0x01;
  public static final int WHERE_REQUEST_BODY = 0x02;
  public static final int WHERE_RESPONSE_HEADER = 0x04;
  public static final int WHERE_RESPONSE_BODY = 0x08;
  public static final int WHERE_REQUEST_URL = 0x10;

  private final int where;
  private final int start;
  private final int end;
  private final int inputLength;
  private final String prefix;
  private final String match;
  private final String suffix;
  private static final int CONTEXT_LENGTH = 10;

  /**
   * @param start An inclusive offset
   * @param end An exclusive offset
   */
  public ModelNodeHit(ModelNode parent, int where, int start, int end, String input) {
    this.parent = parent;
    this.where = where;
    this.start = start;
    this.end = end;
    this.inputLength = input.length();
    StringBuilder sb = new StringBuilder(20);
    // The prefix holds up to 10 characters before the match: start 25 gives characters 15 to 24,
    // and start 4 gives characters 0 to 3.
    if (this.start > CONTEXT_LENGTH)
      this.prefix = extractChars(input, this.start - CONTEXT_LENGTH, this.start, sb);
    else
      this.prefix = extractChars(input, 0, this.start, sb);
    // A match longer than 20 characters is cut to its first 20 and gets no suffix. Otherwise up to
    // 10 characters after the end are kept; for example, end 30 in a 100-character input gives
    // characters 30 to 39.
    if ((this.end - this.start) > 20) { // Dont print too long matches
      // Interned, so identical match text across many hits shares one string.
      this.match = extractChars(input, start, start + 20, sb).intern();
      this.suffix = "";
    } else {
      this.match = extractChars(input, start, end, sb).intern();
      if (this.end + CONTEXT_LENGTH < this.inputLength)
        this.suffix = extractChars(input, this.end, this.end + CONTEXT_LENGTH, sb);
      else
        this.suffix = extractChars(input, this.end, input.length(), sb);
    }
  }

  public ModelNode getNode() {
    return this.parent;
  }

  public int getWhere() {
    return this.where;
  }

  /**
   * @return An inclusive offset
   */
  public int getStart() {
    return this.start;
  }

  /**
   * @return An exclusive offset
   */
  public int getEnd() {
    return this.end;
  }

  private String buildHtml() {
    StringBuilder sb = new StringBuilder("<html>");
    // Only the five single flags have labels; a combined value adds no label before the offset.
    switch (this.where) {
      case WHERE_REQUEST_HEADER:
        sb.append("Request Header");
        break;
      case WHERE_REQUEST_BODY:
        sb.append("Request Body");
        break;
      case WHERE_RESPONSE_HEADER:
        sb.append("Response Header");
        break;
      case WHERE_RESPONSE_BODY:
        sb.append("Response Body");
        break;
      case WHERE_REQUEST_URL:
        sb.append("Request URL");
        break;
    }
    sb.append(":").append(this.start).append("&nbsp;&nbsp;&nbsp;<i>");
    // A leading ellipsis shows that the prefix was cut, which happens exactly when start exceeds
    // 10.
    if (this.start > CONTEXT_LENGTH)
      sb.append("...&nbsp;");
    sb.append(this.prefix);
    sb.append("<b style='background-color: #ff8888;'>").append(this.match).append("</b>");
    sb.append(this.suffix);
    // A trailing ellipsis marks a truncated match or text beyond the suffix; with end 30 and
    // length 100, 40 < 100, so it is shown.
    if ((this.end - this.start) > 20 || (this.end + CONTEXT_LENGTH) < this.inputLength)
      sb.append("&nbsp;...");
    sb.append("</i></html>");
    return sb.toString();
  }

  /**
   * Copies the characters of input from start (inclusive) to end (exclusive) into sb, one escaped char at a time.
   */
  private String extractChars(String input, int start, int end, StringBuilder sb) {
    // The shared builder is cleared first, and each call returns its own string, so the prefix,
    // match and suffix do not mix.
    sb.setLength(0);
    for (int i = start; i < end; ++i)
      Paths.appendEscapedChar(input.charAt(i), sb);
    return sb.toString();
  }

  @Override
  public String toString() {
    return buildHtml();
  }

  @Override
  public Location toLocation() {
    // A hit has no location or children of its own; getNode gives the node it points into.
    throw new UnsupportedOperationException();
  }

  @Override
  public synchronized void addChild(ModelNode child) {
    throw new UnsupportedOperationException();
  }

  @Override
  public synchronized boolean removeChild(ModelNode child) {
    throw new UnsupportedOperationException();
  }
}

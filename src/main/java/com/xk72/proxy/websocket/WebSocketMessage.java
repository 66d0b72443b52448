/*
 * Holds one captured WebSocket message: which end sent it, its start and end times, its type and
 * raw payload. It also turns the payload into display text on demand. Text is decoded as strict
 * UTF-8, a close frame is shown as its status code plus reason, and binary or undecodable data
 * falls back to a grouped hex dump. The text is cached in a transient field, so after
 * deserialization it is built again on first use.
 */
package com.xk72.proxy.websocket;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.util.Date;

public class WebSocketMessage implements Serializable {

  private static final long serialVersionUID = 0;

  final static Charset UTF8 = Charset.forName("UTF-8");
  /**
   * A decoder per thread, reset before each use, saves creating one for every message.
   */
  private static final ThreadLocal<CharsetDecoder> DECODER = new CharsetDecoderThreadLocal();

  private static final int MAX_HEX_CHARS = 497;
  private static final int BYTES_PER_GROUP = 2;


  /**
   * A null or empty payload gives an empty string for every type. ENCODED_TEXT is decoded like
   * TEXT. BINARY, PING, PONG and the unknown types go straight to the hex dump.
   */
  private static String describeContent(WebSocketMessage.Type type, byte[] data) {
    if (data == null || data.length == 0)
      return "";

    switch (type) {
      case TEXT:

        return decodeText(data);
      case CLOSE:

        if (data.length < 2)
          return toHexDump(data);
        // The first two bytes are a big-endian status code and the rest is reason text. Bytes 03
        // E8 followed by "bye" give "(1000) bye". Invalid UTF-8 in the reason is replaced rather
        // than shown as hex.
        return "(" + (((0xff & data[0]) << 8) + (0xff & data[1])) + ")" +
                (data.length > 2 ? " " + new String(data, 2, data.length - 2, UTF8) : "");
      case ENCODED_TEXT:

        return decodeText(data);
    }

    return toHexDump(data);
  }


  private static String decodeText(byte[] data) {
    CharsetDecoder decoder = DECODER.get();
    // reset clears state left by an earlier decode on this thread. REPORT makes invalid bytes
    // throw, so the catch falls back to hex instead of showing replacement characters.
    decoder.reset();
    decoder.onMalformedInput(CodingErrorAction.REPORT);
    decoder.onUnmappableCharacter(CodingErrorAction.REPORT);

    try {
      return decoder.decode(ByteBuffer.wrap(data)).toString();
    } catch (CharacterCodingException e) {
      return toHexDump(data);
    }
  }

  private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

  /**
   * Formats the data as hex digits in groups of BYTES_PER_GROUP bytes, truncated with trailing dots
   * once MAX_HEX_CHARS characters are reached.
   */
  private static String toHexDump(byte[] data) {
    if (data == null)
      return "";

    // Two hex digits per byte plus a space between each pair of bytes, with none at the end: 5
    // bytes give 10 + 2 = 12 characters, "0102 0304 05".
    int length = data.length * 2 + (data.length - 1) / BYTES_PER_GROUP;
    char[] bytes;

    // A longer dump keeps MAX_HEX_CHARS characters and adds three slots that the final loop fills
    // with dots.
    if (length > MAX_HEX_CHARS)
      bytes = new char[MAX_HEX_CHARS + 3];
    else
      bytes = new char[length];

    int p = 0;

    for (int i = 0; i < data.length; i++) {
      bytes[p++] = HEX_DIGITS[(data[i] >> 4) & 0x0F];
      bytes[p++] = HEX_DIGITS[data[i] & 0x0F];

      // The length check skips the space after a final full group, which has no slot in the array;
      // the MAX_HEX_CHARS check keeps spaces out of the dot slots.
      if ((i + 1) % BYTES_PER_GROUP == 0 && p < bytes.length && p < MAX_HEX_CHARS)
        bytes[p++] = ' ';

      // Stopping exactly here leaves just the three extra slots of a truncated array to be filled.
      if (p >= MAX_HEX_CHARS)
        break;
    }

    // For a dump that fits, p already equals the array length, so no dots are added.
    while (p < bytes.length)
      bytes[p++] = '.';

    return new String(bytes);
  }


  private final WebSocketMessage.Source source;
  private final Date start;
  private final Date end;
  private final WebSocketMessage.Type type;
  private final byte[] content;
  private transient String stringContent;


  public WebSocketMessage(WebSocketMessage.Source source, Date start, Date end, Type type, byte[] content) {
    this.source = source;
    this.start = start;
    this.end = end;
    this.type = type;
    this.content = content;
  }

  public WebSocketMessage.Source getSource() {
    return source;
  }

  public Date getStart() {
    return start;
  }

  public Date getEnd() {
    return end;
  }

  public WebSocketMessage.Type getType() {
    return type;
  }

  public byte[] getContent() {
    return content;
  }

  /**
   * null means not yet built; describeContent returns a non-null string, so it runs only once.
   */
  public String getStringContent() {
    if (stringContent == null)
      stringContent = describeContent(type, content);
    return stringContent;
  }

  /**
   * The kind of message; the ENCODED kinds are payloads an extension could not decode.
   */
  public enum Type {
    TEXT("Text", false), BINARY("Binary", false), CLOSE("Close", true), PING("Ping", true), PONG("Pong", true),
    ENCODED_TEXT("Encoded Text", false), ENCODED_BINARY("Encoded Binary", false), UNKNOWN("Unknown", false),
    UNKNOWN_CONTROL("Unknown Control", true);

    private final String displayName;
    private final boolean control;

    Type(String displayName, boolean control) {
      this.displayName = displayName;
      this.control = control;
    }

    public String getDisplayName() {
      return displayName;
    }

    /**
     * Control frames (close, ping, pong and unknown control opcodes) rather than messages.
     */
    public boolean isControl() {
      return control;
    }
  }

  /**
   * The end of the connection that sent the message.
   */
  public enum Source {
    CLIENT, SERVER
  }

}

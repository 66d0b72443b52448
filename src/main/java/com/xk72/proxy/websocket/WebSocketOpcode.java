/*
 * Defines the WebSocket frame opcodes and gives each one a name for display.
 */
package com.xk72.proxy.websocket;

public class WebSocketOpcode {

  public final static int CONTINUATION = 0x00;
  public final static int TEXT = 0x01;
  public final static int BINARY = 0x02;
  public final static int CLOSE = 0x08;
  public final static int PING = 0x09;
  public final static int PONG = 0x0A;


  public static boolean isControl(int op) {
    // Any value with bit 0x08 set counts as control: of the 4-bit opcodes, 8 to 15 are control and
    // 0 to 7 are not.
    return (op & 0x08) != 0;
  }


  public static String opcodeName(int op) {
    switch (op) {
      case CONTINUATION:
        return "Continuation";
      case TEXT:
        return "Text";
      case BINARY:
        return "Binary";

      case CLOSE:
        return "Close";
      case PING:
        return "Ping";
      case PONG:
        return "Pong";
    }

    // Unlisted opcodes are named by that bit: 0x0B gives "Unrecognised Control" and 0x03 gives
    // "Unrecognised Non-control".
    if (isControl(op))
      return "Unrecognised Control";

    return "Unrecognised Non-control";
  }


}

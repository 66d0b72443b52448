/*
 * Renders a byte array as a hex dump and keeps the display font monospaced, so the offset, hex and
 * character columns line up whatever font is applied.
 */
package com.xk72.charles.gui.transaction.lib;

import java.awt.Font;

import javax.swing.JTextArea;
import javax.swing.plaf.FontUIResource;

/**
 * A text pane for showing ASCII / HEX data.  The font is always forced to
 * monospaced, whatever font is set.
 */
public class HexAsciiTextPane extends JTextArea {
  public HexAsciiTextPane() {
    setTabSize(4);
  }

  /**
   * Keeps only the style and size of the given font. A FontUIResource stays a FontUIResource, so
   * Swing can still tell a look-and-feel font from one the application set.
   */
  public void setFont(Font font) {
    if (font instanceof FontUIResource) {
      super.setFont(new FontUIResource("Monospaced", font.getStyle(), font.getSize()));
    } else {
      super.setFont(new Font("Monospaced", font.getStyle(), font.getSize()));
    }
  }

  public void clear() {
    setText("");
  }

  /**
   * Each line is an 8-digit hex offset, two spaces, 16 hex pairs each followed by a space, two
   * spaces, then 16 characters. For example, the third line starts "00000020". A short last line
   * is padded with three spaces per missing byte so its character column stays aligned.
   */
  public void setBytes(byte[] bytes) {
    int bytesPerLine = 16;
    int length = bytes.length;

    StringBuffer buffer = new StringBuffer();
    for (int i = 0; i < length; i += bytesPerLine) {
      buffer.append(padLeft(Integer.toHexString(i), 8));
      buffer.append("  ");

      for (int j = 0; j < bytesPerLine; j++) {
        if ((i + j) < length) {
          buffer.append(toHexByte(bytes[i + j]));
          buffer.append(' ');
        } else {
          buffer.append("   ");
        }
      }
      buffer.append("  ");

      for (int j = 0; j < bytesPerLine; j++) {
        if ((i + j) < length) {
          int b = bytes[i + j];
          // Bytes are signed, so 0x80 to 0xFF arrive negative and, like the space and control
          // codes, are shown as spaces.
          if (b > ' ') {
            buffer.append((char) b);
          } else {
            buffer.append(' ');
          }
        } else {
          buffer.append(' ');
        }
      }

      buffer.append('\n');
    }

    super.setText(buffer.toString());
  }

  public static String toHexByte(int i) {
    // Maps a signed byte to 0 to 255 and pads it to two digits: -1 gives "ff" and 10 gives "0a".
    if (i < 0) i = 256 + i;
    if (i < 16) {
      return "0" + Integer.toHexString(i);
    } else {
      return Integer.toHexString(i);
    }
  }

  /**
   * Adds leading zeros up to width, so "1f" with width 8 becomes "0000001f". A string already at
   * or past width is returned unchanged.
   */
  public static String padLeft(String s, int width) {
    StringBuffer buffer = new StringBuffer(s);
    while (buffer.length() < width) {
      buffer.insert(0, "0");
    }
    return buffer.toString();
  }
}

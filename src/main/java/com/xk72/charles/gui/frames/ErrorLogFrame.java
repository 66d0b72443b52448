/*
 * A LogFrame titled "Error Log", with no behaviour beyond LogFrame's.
 */
package com.xk72.charles.gui.frames;

public class ErrorLogFrame extends LogFrame implements FrameMarker
{
  public ErrorLogFrame()
  {
    super("Error Log");
  }
}

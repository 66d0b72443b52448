/*
 * Describes something that can be switched on or off and asked for its current state.
 */
package com.xk72.charles.lib;

public interface Switchable {
  public boolean isEnabled();
  public void setEnabled(boolean b);
}

/*
 * Formatter whose unit choices are set directly instead of read from configuration. Both flags
 * start false, so speeds show in bits and durations over a second in seconds until the setters are
 * called.
 */
package com.xk72.charles.lib;

public class OverridableValueFormatter extends ValueFormatter {

  private boolean bytesSpeed;
  private boolean millisTime;

  @Override
  public boolean isBytesSpeed() {
    return bytesSpeed;
  }

  public void setBytesSpeed(boolean bytesSpeed) {
    this.bytesSpeed = bytesSpeed;
  }

  @Override
  public boolean isTimeInMillis() {
    return millisTime;
  }

  public void setMillisTime(boolean millisTime) {
    this.millisTime = millisTime;
  }

}

/*
 * Transaction states with increasing raw numbers; before compares those numbers, and fromRawValue
 * finds the state for a number by linear search, throwing IllegalArgumentException when none
 * matches.
 */
package com.xk72.proxy;

public enum ProxyEventStatus {
  BEFORE(0),
  RECEIVED_REQUEST_FIRST_LINE(5),
  RECEIVED_REQUEST_URL(10),
  RECEIVED_REQUEST_HEADER(20),
  RESOLVING(23),
  CONNECTING(24),
  CONNECTED(25),

  RECEIVING_REQUEST_BODY(30),
  RECEIVED_REQUEST_BODY(40),
  RECEIVED_RESPONSE_HEADER(50),
  RECEIVING_RESPONSE_BODY(60),
  RECEIVED_RESPONSE_BODY(70),
  COMPLETE(80),

  EXCEPTION(90),
  BLOCKED(100);

  private int rawValue;

  ProxyEventStatus(int rawValue) {
    this.rawValue = rawValue;
  }

  public int getRawValue() {
    return rawValue;
  }

  /**
   * Compares raw values, so RESOLVING(23).before(CONNECTED(25)) is true while
   * EXCEPTION(90).before(COMPLETE(80)) is false.
   */
  public boolean before(ProxyEventStatus otherStatus) {
    return rawValue < otherStatus.rawValue;
  }

  public static ProxyEventStatus fromRawValue(int rawValue) {
    for (ProxyEventStatus status : values()) {
      if (status.rawValue == rawValue)
        return status;
    }
    throw new IllegalArgumentException("Invalid ProxyEventStatus rawValue: " + rawValue);
  }
}

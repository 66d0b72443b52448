package com.xk72.charles.lib.cookies;

/**
 * A cookie name or value holds a character that the Cookie and Set-Cookie syntax doesn't allow.
 */
public class IllegalCookieValueException extends IllegalArgumentException {

   private final String value;
   private final String reason;

   public IllegalCookieValueException(String value, String reason) {
      // The message puts the reason first: reason "bad char" with value "a;b" gives "bad char:
      // a;b".
      super(reason + ": " + value);
      this.value = value;
      this.reason = reason;
   }

   public String getValue() {
      return value;
   }

   public String getReason() {
      return reason;
   }
}

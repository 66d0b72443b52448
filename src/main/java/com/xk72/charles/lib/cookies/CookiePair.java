/*
 * Holds one name and an optional value, checked through Cookie.validate on every set, and parses
 * or writes the name=value text of a single segment.
 */
package com.xk72.charles.lib.cookies;

public class CookiePair {
   private String name;
   private String value;

   public CookiePair() {
   }

   public CookiePair(String name, String value) {
      setName(name);
      setValue(value);
   }

   public String toString() {
      return name + "=" + value;
   }

   /**
    * A null value writes only the name, which is how flag attributes such as Secure come out bare.
    */
   public void appendTo(StringBuffer buf) {
      buf.append(name);
      if (value != null) {
         buf.append('=');
         buf.append(value);
      }
   }

   public String getName() {
      return name;
   }

   public void setName(String name) {
      Cookie.validate(name, true);
      this.name = name;
   }

   public String getValue() {
      return value;
   }

   public void setValue(String value) {
      Cookie.validate(value, false);
      this.value = value;
   }

   /**
    * Splits at the first '=' only, so "a = b=c" gives name "a" and value "b=c"; with no '=' the
    * whole trimmed segment is the name and the value stays null.
    */
   public static CookiePair parse(char[] chars, int start, int end) {
      String name = null;
      String value = null;

      int equals = start;
      for (; equals < end; equals++) {
         if (chars[equals] == '=') {
            name = new String(chars, start, equals - start).trim();
            break;
         }
      }

      if (name == null) {
         name = new String(chars, start, end - start).trim();
      } else {
         value = new String(chars, equals + 1, end - equals - 1).trim();
      }
      return new CookiePair(name, value);
   }

}

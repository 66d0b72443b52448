/*
 * Models one request cookie as a name/value pair whose setters check each character, and converts
 * between lists of these and the text of Cookie header fields. Parsing goes through CookieList and
 * CookiePair, which split on ';' and the first '=', and serialization goes back through them, so
 * all three classes share the checks in validate.
 */
package com.xk72.charles.lib.cookies;

import com.xk72.proxy.Fields;

import java.util.ArrayList;
import java.util.List;

public class Cookie {

   public static final String HEADER = "Cookie";

   private String name;
   private String value;

   public Cookie(String name, String value) {
      setName(name);
      setValue(value);
   }

   /**
    * Throws IllegalCookieValueException with the index for any ';' or ISO control character, and
    * for names also for any '='; null passes unchecked. For example "a;b" fails at position 1,
    * while "a=b" fails only when isName is true.
    */
   public static void validate(String value, boolean isName) {

      if (value == null) {
         return;
      }

      for (int i = 0; i < value.length(); i++) {
         char c = value.charAt(i);

         if (isName && c == '=') {
            throw new IllegalCookieValueException(value, "Value contains an equals at position " + i);
         }

         if (c == ';') {
            throw new IllegalCookieValueException(value, "Value contains a semi-colon at position " + i);
         }

         if (Character.isISOControl(c)) {
            throw new IllegalCookieValueException(value, "Value contains a CTL char at position " + i);
         }
      }
   }

   /**
    * One Cookie field value may hold several pairs, so they are all flattened into one list in
    * field order; a missing header gives an empty list.
    */
   public static List<Cookie> fromFields(Fields fields) {
      List<Cookie> results = new ArrayList<>();
      String[] values = fields.getFieldValues(HEADER);
      if (values != null) {
         for (String value : values) {
            results.addAll(parse(value));
         }
      }
      return results;
   }

   public static List<Cookie> parse(String value) {
      CookieList cookieList = CookieList.parse(value);
      List<Cookie> results = new ArrayList<>();
      for (int i = 0, l = cookieList.size(); i < l; i++) {
         CookiePair pair = cookieList.get(i);
         results.add(new Cookie(pair.getName(), pair.getValue()));
      }
      return results;
   }

   public static String toHeader(List<Cookie> cookies) {
      CookieList list = new CookieList();
      for (Cookie cookie : cookies) {
         list.add(new CookiePair(cookie.getName(), cookie.getValue()));
      }
      return CookieList.serialize(list);
   }

   public String getName() {
      return name;
   }

   public void setName(String name) {
      validate(name, true);
      this.name = name;
   }

   public String getValue() {
      return value;
   }

   public void setValue(String value) {
      validate(value, false);
      this.value = value;
   }

   public String toString() {
      return name;
   }
}

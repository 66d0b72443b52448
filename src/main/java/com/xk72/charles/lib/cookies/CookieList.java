/*
 * Holds an ordered list of cookie pairs and converts it to and from the '; '-separated text used
 * in Cookie and Set-Cookie headers. Parsing splits the text at every ';' and hands each segment to
 * CookiePair.parse, and serialization has each pair append itself.
 */
package com.xk72.charles.lib.cookies;

import java.util.ArrayList;
import java.util.List;

public class CookieList {

   private final List<CookiePair> pairs = new ArrayList<>();

   public CookieList addAll(CookieList cookieList) {
      pairs.addAll(cookieList.getPairs());
      return this;
   }

   public String toString() {
      return pairs.toString();
   }

   public static String serialize(CookieList cookieList) {
      StringBuffer buf = new StringBuffer();
      appendTo(cookieList, buf);
      return buf.toString();
   }

   public static CookieList parse(String value) {
      return parse(value.toCharArray(), 0, value.length());
   }

   public static void appendTo(CookieList cl, StringBuffer buf) {
      for (int i = 0, l = cl.size(); i < l; i++) {
         if (i > 0) {
            buf.append("; ");
         }
         cl.get(i).appendTo(buf);
      }
   }

   public static CookieList parse(char[] chars, int start, int end) {
      CookieList results = new CookieList();
      int first = start;

      // Every ';' closes a segment, and the text after the last one is always added, so parsing
      // never yields an empty list: "a=1;" gives a pair a=1 and a pair with an empty name and a
      // null value.
      for (int semicolon = first; semicolon < end; semicolon++) {
         if (chars[semicolon] == ';') {
            results.add(CookiePair.parse(chars, first, semicolon));
            first = semicolon + 1;
         }
      }
      results.add(CookiePair.parse(chars, first, end));
      return results;
   }

   public List<CookiePair> getPairs() {
      return pairs;
   }

   public void add(CookiePair pair) {
      pairs.add(pair);
   }

   /**
    * Matches names case-insensitively and returns the first hit; the identity test lets a null
    * name find a pair whose name is null.
    */
   public CookiePair findPair(String name) {
      for (CookiePair pair : pairs) {
         if (pair.getName() == name) {
            return pair;
         }
         if (pair.getName() != null && pair.getName().equalsIgnoreCase(name)) {
            return pair;
         }
      }

      return null;
   }

   public boolean remove(CookiePair pair) {
      return pairs.remove(pair);
   }

   public boolean isEmpty() {
      return pairs.isEmpty();
   }

   public int size() {
      return pairs.size();
   }

   public CookiePair get(int index) {
      return pairs.get(index);
   }
}

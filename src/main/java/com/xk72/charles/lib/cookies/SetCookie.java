/*
 * Represents a Set-Cookie header: the first pair is the cookie itself and the rest are kept as an
 * attribute list. Typed accessors read and write that list by case-insensitive name. Valued
 * attributes such as Path are stored as name=value pairs, and flags such as Secure are stored as
 * pairs with a null value. Serialization writes the cookie pair followed by the attributes in
 * their stored order, so a parsed header keeps its attribute order and casing when written back.
 */
package com.xk72.charles.lib.cookies;

import com.xk72.proxy.Fields;

import java.util.ArrayList;
import java.util.List;

public class SetCookie extends Cookie {

   public static final String SET_COOKIE_HEADER = "Set-Cookie";

   private static final String DOMAIN = "Domain";
   private static final String PATH = "Path";
   private static final String COMMENT = "Comment";
   private static final String MAX_AGE = "Max-Age";
   private static final String EXPIRES = "Expires";
   private static final String SECURE = "Secure";
   private static final String HTTP_ONLY = "HttpOnly";

   private final CookieList attributes;

   public SetCookie(String name, String value) {
      super(name, value);
      attributes = new CookieList();
   }

   /**
    * The given list is stored as is, not copied, so later changes through either reference are
    * shared.
    */
   public SetCookie(String name, String value, CookieList attributes) {
      super(name, value);
      this.attributes = attributes;
   }

   /**
    * Unlike Cookie.fromFields, each Set-Cookie field value yields exactly one SetCookie.
    */
   public static List<SetCookie> parseSetCookies(Fields fields) {
      List<SetCookie> results = new ArrayList<>();
      String[] values = fields.getFieldValues(SET_COOKIE_HEADER);
      if (values != null) {
         for (String value : values) {
            results.add(parseSetCookie(value));
         }
      }
      return results;
   }

   /**
    * CookieList.parse always returns at least one pair, so get(0) exists; for "id=7; Path=/;
    * Secure" the cookie is id=7 and the attributes are Path=/ and Secure.
    */
   public static SetCookie parseSetCookie(String value) {
      CookieList cookieList = CookieList.parse(value);
      CookiePair first = cookieList.get(0);
      cookieList.remove(first);
      return new SetCookie(first.getName(), first.getValue(), cookieList);
   }

   public static String serialize(SetCookie setCookie) {
      CookieList cl = new CookieList();
      cl.add(new CookiePair(setCookie.getName(), setCookie.getValue()));
      cl.addAll(setCookie.attributes);
      return CookieList.serialize(cl);
   }

   public String toString() {
      return serialize(this);
   }

   public static SetCookie parse2(String value) {
      return parseSetCookie(value);
   }

   /**
    * Returns null both when the attribute is absent and when it is a bare flag, so flags must be
    * checked with hasAttribute.
    */
   protected String getAttribute(String attr) {
      if (!attributes.isEmpty()) {
         CookiePair cv = attributes.findPair(attr);
         if (cv != null) {
            return cv.getValue();
         }
      }
      return null;
   }

   /**
    * A null value removes the attribute; an existing pair is updated in place and keeps its
    * position and the name casing it was parsed with.
    */
   protected void setAttribute(String key, String value) {
      CookiePair cv = attributes.findPair(key);
      if (value != null) {
         if (cv != null) {
            cv.setValue(value);
         } else {
            attributes.add(new CookiePair(key, value));
         }
      } else if (cv != null) {
         attributes.remove(cv);
      }
   }

   protected boolean hasAttribute(String attr) {
      if (!attributes.isEmpty()) {
         CookiePair cv = attributes.findPair(attr);
         return cv != null;
      }
      return false;
   }

   /**
    * Turning a flag on clears any value it had, so a parsed "Secure=1" is written back as
    * "Secure".
    */
   protected void setFlag(String key, boolean set) {
      CookiePair cv = attributes.findPair(key);
      if (set) {
         if (cv != null) {
            cv.setValue(null);
         } else {
            attributes.add(new CookiePair(key, null));
         }
      } else if (cv != null) {
         attributes.remove(cv);
      }
   }

   public String getDomain() {
      return getAttribute(DOMAIN);
   }

   public void setDomain(String value) {
      setAttribute(DOMAIN, value);
   }

   public SetCookie withDomain(String domain) {
      setDomain(domain);
      return this;
   }

   public String getPath() {
      return getAttribute(PATH);
   }

   public void setPath(String value) {
      setAttribute(PATH, value);
   }

   public SetCookie withPath(String path) {
      setPath(path);
      return this;
   }

   public String getComment() {
      return getAttribute(COMMENT);
   }

   public void setComment(String value) {
      setAttribute(COMMENT, value);
   }

   public SetCookie withComment(String comment) {
      setComment(comment);
      return this;
   }

   public String getMaxAge() {
      return getAttribute(MAX_AGE);
   }

   public void setMaxAge(String value) {
      setAttribute(MAX_AGE, value);
   }

   public SetCookie withMaxAge(String maxAge) {
      setMaxAge(maxAge);
      return this;
   }

   public String getExpires() {
      return getAttribute(EXPIRES);
   }

   public void setExpires(String value) {
      setAttribute(EXPIRES, value);
   }

   public SetCookie withExpires(String expires) {
      setExpires(expires);
      return this;
   }

   public boolean isSecure() {
      return hasAttribute(SECURE);
   }

   public void setSecure(boolean secure) {
      setFlag(SECURE, secure);
   }

   public SetCookie withSecure(boolean secure) {
      setSecure(secure);
      return this;
   }

   public boolean isHttpOnly() {
      return hasAttribute(HTTP_ONLY);
   }

   public void setHttpOnly(boolean httpOnly) {
      setFlag(HTTP_ONLY, httpOnly);
   }

   public SetCookie withHttpOnly(boolean httpOnly) {
      setHttpOnly(httpOnly);
      return this;
   }

   /**
    * A bare "Expires" or "Max-Age" with no value also counts as a session cookie, because
    * getAttribute returns null for it.
    */
   public boolean isSessionCookie() {
      return getMaxAge() == null && getExpires() == null;
   }

   /**
    * Returns null, not an empty list, when every attribute is one of the seven known names; the
    * returned pairs are the same objects as in the attribute list, so changing them changes this
    * cookie.
    */
   public CookieList getExtraAttributes() {
      CookieList extra = null;
      for (int i = 0, l = attributes.size(); i < l; i++) {
         CookiePair cv = attributes.get(i);
         if (!cv.getName().equalsIgnoreCase(EXPIRES) &&
               !cv.getName().equalsIgnoreCase(MAX_AGE) &&
               !cv.getName().equalsIgnoreCase(DOMAIN) &&
               !cv.getName().equalsIgnoreCase(PATH) &&
               !cv.getName().equalsIgnoreCase(SECURE) &&
               !cv.getName().equalsIgnoreCase(HTTP_ONLY) &&
               !cv.getName().equalsIgnoreCase(COMMENT)) {
            if (extra == null) {
               extra = new CookieList();
            }
            extra.add(cv);
         }
      }
      return extra;
   }

}

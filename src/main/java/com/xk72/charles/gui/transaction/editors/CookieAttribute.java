/*
 * Base class for one editable row beneath a cookie in the cookie tree table. It binds a SetCookie
 * to a display name, and each subclass maps getValue and setValue onto a single cookie property.
 */
package com.xk72.charles.gui.transaction.editors;

import com.xk72.charles.lib.cookies.SetCookie;

public abstract class CookieAttribute {
   protected final SetCookie cookie;
   protected String name;
   protected String value;
   final CookieTreeTableModel table;

   public CookieAttribute(CookieTreeTableModel table, SetCookie cookie, String name) {
      this.table = table;
      this.cookie = cookie;
      this.name = name;
   }

   public String getName() {
      return this.name;
   }

   public abstract Object getValue();

   public abstract void setValue(Object value);

   @Override
   public String toString() {
      return this.name;
   }
}

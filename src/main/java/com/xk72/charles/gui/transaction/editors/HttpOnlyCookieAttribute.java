/*
 * Exposes a cookie's HttpOnly flag as a Boolean row value, which makes CookieCellEditor show it as
 * a true/false combo box. setValue casts to Boolean and writes the value straight to the cookie.
 */
package com.xk72.charles.gui.transaction.editors;

import com.xk72.charles.lib.cookies.SetCookie;

class HttpOnlyCookieAttribute extends CookieAttribute {
    final CookieTreeTableModel table3;

    HttpOnlyCookieAttribute(CookieTreeTableModel model, SetCookie cookie, String name) {
        super(model, cookie, name);
        this.table3 = model;
    }

    @Override
    public Object getValue() {
        return this.cookie.isHttpOnly();
    }

    @Override
    public void setValue(Object value) {
        this.cookie.setHttpOnly((Boolean) value);
    }
}

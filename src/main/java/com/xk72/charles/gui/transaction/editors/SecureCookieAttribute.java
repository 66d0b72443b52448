/*
 * Exposes a cookie's Secure flag as a Boolean row value, which makes CookieCellEditor show it as a
 * true/false combo box. setValue casts to Boolean and writes it to the cookie.
 */
package com.xk72.charles.gui.transaction.editors;

import com.xk72.charles.lib.cookies.SetCookie;

class SecureCookieAttribute extends CookieAttribute {
    final CookieTreeTableModel table2;

    SecureCookieAttribute(CookieTreeTableModel model, SetCookie cookie, String name) {
        super(model, cookie, name);
        this.table2 = model;
    }

    @Override
    public Object getValue() {
        return this.cookie.isSecure();
    }

    @Override
    public void setValue(Object value) {
        this.cookie.setSecure((Boolean) value);
    }
}

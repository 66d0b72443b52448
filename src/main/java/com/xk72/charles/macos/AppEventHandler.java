/*
 * Callback contract receiving application hidden and unhidden notifications with their events.
 */
package com.xk72.charles.macos;

import java.util.EventObject;

public interface AppEventHandler {
    void onAppUnhidden(EventObject eventObject);
    void onAppHidden(EventObject eventObject);
}

package com.xk72.charles.gui.transaction.viewers.websocket;

import java.io.InputStream;

import org.xhtmlrenderer.swing.NaiveUserAgent;

class LocalResourceUserAgent extends NaiveUserAgent {
    final WebSocketPanel viewer;

    LocalResourceUserAgent(WebSocketPanel viewer) {
        this.viewer = viewer;
    }

    @Override
    protected InputStream resolveAndOpenStream(String string) {
        if (string.startsWith("resource://local/")) {
            // Once the prefix is stripped, the rest is a path that Class.getResourceAsStream
            // resolves against WebSocketPanel's package, or against the classpath root if it
            // begins with a slash.
            return WebSocketPanel.class.getResourceAsStream(string.substring("resource://local/".length()));
        }
        return super.resolveAndOpenStream(string);
    }
}

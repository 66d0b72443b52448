package com.xk72.charles.gui.transaction.viewers.websocket;

import java.io.InputStream;

import org.xhtmlrenderer.swing.NaiveUserAgent;

class LocalResourceUserAgent extends NaiveUserAgent {
    final WebSocketPane viewer;

    LocalResourceUserAgent(WebSocketPane viewer) {
        this.viewer = viewer;
    }

    @Override
    protected InputStream resolveAndOpenStream(String string) {
        if (string.startsWith("resource://local/")) {
            return WebSocketPane.class.getResourceAsStream(string.substring("resource://local/".length()));
        }
        return super.resolveAndOpenStream(string);
    }
}

/*
 * A tunnel listener whose connection and finish callbacks do nothing, for forwarding tunnels that
 * need no notification.
 */
package com.xk72.proxy.forwarding;

import com.xk72.proxy.http.TunnelListener;

import java.net.Socket;

class NullHttpListener implements TunnelListener {

    final ForwardingProxyConnection server;

    NullHttpListener(ForwardingProxyConnection server_) {
        this.server = server_;
    }

    @Override
    public void onConnected(Socket socket) {

    }

    @Override
    public void onFinished() {

    }

}

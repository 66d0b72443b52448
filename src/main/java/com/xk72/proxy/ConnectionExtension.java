package com.xk72.proxy;

/**
 * Handles proxy events for a single client connection.
 */
public interface ConnectionExtension
{
    /**
     * Receives proxy events for the single connection it was created for.
     */
    void handle(ProxyEvent proxyEvent);
}

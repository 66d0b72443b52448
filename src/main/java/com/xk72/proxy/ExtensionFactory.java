/*
 * Builds a ConnectionExtension for the given client connection streams.
 */
package com.xk72.proxy;

public interface ExtensionFactory
{
    ConnectionExtension create(ConnectionStreams connectionStreams);
}

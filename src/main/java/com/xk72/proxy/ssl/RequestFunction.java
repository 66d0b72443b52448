/*
 * Callback that continues request processing for a connect state, letting checked proxy and IO
 * exceptions pass through applyWithSslPolicy.
 */
package com.xk72.proxy.ssl;

import com.xk72.proxy.ProxyException;
import com.xk72.proxy.http.ConnectState;

import java.io.IOException;

@FunctionalInterface
public interface RequestFunction<T> {

    T apply(ConnectState connectState) throws ProxyException, IOException;
}

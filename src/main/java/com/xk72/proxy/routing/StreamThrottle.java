package com.xk72.proxy.routing;

import com.xk72.throttle.strategy.ChunkedThrottle;

/**
 * @see com.xk72.throttle.strategy.ChunkedThrottle
 */
public class StreamThrottle extends ChunkedThrottle {
}
